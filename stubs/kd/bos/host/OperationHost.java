// Stand-in of the kd.bos platform: the operation host, which runs a registered operation of an entity as the platform does.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs operation {@code opKey} of an entity as registered in {@code metadata/operation/<entity>.txt}, one line per
 * operation: {@code <opkey> <optype> <pluginClass[,pluginClass...]|-> [<validatorClass> ...]}. The optype save stores the data
 * entities, delete deletes them, any other word writes nothing (donothing).
 * <p>
 * Order: onPreparePropertys; onAddValidators (a delete of a basedata carries a
 * BaseDataDeleteValidator first); the validators (an entity with an error leaves the operation and its error is
 * reported); beforeExecuteOperationTransaction (a cancel stops); new entities get their pk; then in one transaction
 * beginOperationTransaction, the save or delete, endOperationTransaction; commit; afterExecuteOperationTransaction;
 * onReturnOperation. One plug-in instance serves every event. A KDBizException rolls back and is reported.
 */
public class OperationHost {

	private OperationHost() {
	}

	public static OperationResult execute(String entity, String opKey, DynamicObject[] dataEntities,
			Map<String, String> variables) {
		String[] registration = findRegistration(entity, opKey);
		String opType = registration[1];
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		OperateOption option = OperateOption.create();
		if (variables != null) {
			variables.forEach(option::setVariableValue);
		}
		Map<String, Object> operateMeta = new HashMap<>();
		operateMeta.put("type", opType);

		OperationResult result = new OperationResult();
		result.setBillCount(dataEntities.length);

		AbstractOperationServicePlugIn plugIn = new PlugInChain(registration[2]);
		plugIn.initialize(entityType, operateMeta, option, result);

		boolean committed = false;
		try {
			plugIn.onPreparePropertys(new PreparePropertysEventArgs());
			DynamicObject[] valid = validate(entity, opKey, opType, registration, plugIn, entityType, option,
					dataEntities, result);
			// An empty selection still reaches the plug-in, which may refuse it; a selection the validators emptied stops.
			if (valid.length == 0 && dataEntities.length > 0) {
				return finish(result);
			}
			BeforeOperationArgs beforeArgs = new BeforeOperationArgs(valid);
			plugIn.beforeExecuteOperationTransaction(beforeArgs);
			if (beforeArgs.isCancel()) {
				result.getSuccessPkIds().clear();
				result.setSuccess(false);
				return finish(result);
			}
			// A new entity (and entry row) keeps pk 0 until here, where the valid ones get their pk and count as successes.
			DataStore.assignPks(valid);
			for (DynamicObject dataEntity : valid) {
				result.getSuccessPkIds().add(dataEntity.getPkValue());
			}
			try (TXHandle tx = TX.required()) {
				try {
					plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(valid));
					if ("save".equals(opType)) {
						SaveServiceHelper.save(valid);
					} else if ("delete".equals(opType)) {
						DeleteServiceHelper.delete(entityType,
								Arrays.stream(valid).map(DynamicObject::getPkValue).toArray());
					}
					plugIn.endOperationTransaction(new EndOperationTransactionArgs(valid));
				} catch (RuntimeException | Error e) {
					tx.markRollback();
					throw e;
				}
			}
			committed = true;
			plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(valid));
		} catch (KDBizException e) {
			// Before the commit nothing is stored, so no entity succeeded; after it the stored ones stand.
			if (!committed) {
				result.getSuccessPkIds().clear();
			}
			result.addErrorInfo(new OperateErrorInfo(null, e.getMessage(), ErrorLevel.Error.name()));
			return finish(result);
		}
		finish(result);
		plugIn.onReturnOperation(new ReturnOperationArgs(result));
		return result;
	}

	/** Runs the validators; reports their errors, removes the failed entities and returns the others. */
	private static DynamicObject[] validate(String entity, String opKey, String opType, String[] registration,
			AbstractOperationServicePlugIn plugIn, MainEntityType entityType, OperateOption option,
			DynamicObject[] dataEntities, OperationResult result) {
		ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			extended[i] = new ExtendedDataEntity(dataEntities[i], i);
		}
		ValidateResult validateResult = new ValidateResult();
		ValidateContext context = new ValidateContext(entityType, validateResult);
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
		if ("delete".equals(opType) && entityType instanceof BasedataEntityType) {
			validatorArgs.addValidator(new BaseDataDeleteValidator());
		}
		for (int i = 3; i < registration.length; i++) {
			validatorArgs.addValidator(newInstance(registration[i], AbstractValidator.class));
		}
		// Validators present before onAddValidators are set up first, so the plug-in may use their option there.
		for (AbstractValidator validator : validatorArgs.getValidators()) {
			validator.initialize(entity, opKey, option, context, extended);
		}
		plugIn.onAddValidators(validatorArgs);
		for (AbstractValidator validator : validatorArgs.getValidators()) {
			validator.initialize(entity, opKey, option, context, extended);
			validator.validate();
		}
		for (OperateErrorInfo error : validateResult.getErrors()) {
			result.addErrorInfo(error);
		}
		Set<Integer> failed = validateResult.getErrorDataIndexs();
		List<DynamicObject> valid = new ArrayList<>();
		for (int i = 0; i < dataEntities.length; i++) {
			if (!failed.contains(i)) {
				valid.add(dataEntities[i]);
			}
		}
		return valid.toArray(new DynamicObject[0]);
	}

	private static OperationResult finish(OperationResult result) {
		if (!result.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
		}
		return result;
	}

	/** The registration line of the operation, split on blanks. */
	private static String[] findRegistration(String entity, String opKey) {
		String resource = "metadata/operation/" + entity + ".txt";
		InputStream in = OperationHost.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalArgumentException("No operations registered for " + entity + " (" + resource + ")");
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (!line.trim().startsWith("#") && parts.length >= 3 && parts[0].equals(opKey)) {
					return parts;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		throw new IllegalArgumentException("Operation " + opKey + " is not registered for " + entity);
	}

	static <T> T newInstance(String className, Class<T> base) {
		try {
			return base.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}
}
