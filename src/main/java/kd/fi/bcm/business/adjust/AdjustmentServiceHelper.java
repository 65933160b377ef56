/*
 * Runs a set of validators over adjustments outside an operation, builds the message shown when
 * one adjustment fails, and fills a newly added dimension on the model's adjustment rows. The
 * caller's configurer fills a ValidatorArgs: an optional OperationResult to reuse, the operation
 * key, the scenario on the shared ValidatorContext, and the validators. checkAdjustByValidator
 * then loads the adjustments, runs each validator in turn against that one context, and turns the
 * errors collected there into the result.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 调整分录服务
 */
public class AdjustmentServiceHelper {

	private static final String ADJUST = "bcm_rptadjust";

	/**
	 * 在操作流程之外对调整分录（bcm_rptadjust）执行一组校验器；configurer 设置结果、操作编码、情景并添加校验器。
	 * 返回结果的 getSuccessPkIds() 为通过校验的 id，每个失败一条错误（pk 为调整分录 id）。
	 */
	public static OperationResult checkAdjustByValidator(Long modelId, List<Long> adjustIds,
			Consumer<ValidatorArgs> configurer) {
		ValidatorArgs args = new ValidatorArgs();
		// The configurer runs first, so the context and validators exist before loading; if it
		// adds no validators, every loaded adjustment passes.
		configurer.accept(args);
		// Ids outside the model are not loaded, so they are neither passed nor reported.
		DynamicObject[] adjusts = BusinessDataServiceHelper.load(ADJUST, null,
				new QFilter("model", "=", modelId).and("id", "in", adjustIds).toArray());
		ExtendedDataEntity[] extended = new ExtendedDataEntity[adjusts.length];
		for (int i = 0; i < adjusts.length; i++) {
			// Each extended entity's index is its position in adjusts; the error data indexes read
			// below refer to these positions.
			extended[i] = new ExtendedDataEntity(adjusts[i], i);
		}
		for (AbstractValidator validator : args.validators) {
			// Every validator shares args.ctx, so all their errors collect in the one
			// ValidateResult.
			validator.initialize(ADJUST, args.operationKey, OperateOption.create(), args.ctx, extended);
			validator.validate();
		}
		ValidateResult validated = args.ctx.getValidateResults();
		List<Object> passed = new ArrayList<>();
		for (int i = 0; i < adjusts.length; i++) {
			// An adjustment passes only when no validator recorded an error at its index; with
			// three loaded and an error at index 1, the ids at 0 and 2 pass.
			if (!validated.getErrorDataIndexs().contains(i)) {
				passed.add(adjusts[i].getPkValue());
			}
		}
		// A result supplied by the caller keeps whatever it already held, and the new errors are
		// appended to it.
		OperationResult result = args.validateResult == null ? new OperationResult() : args.validateResult;
		result.setSuccessPkIds(passed);
		result.getAllErrorInfo().addAll(validated.getErrors());
		return result;
	}

	/**
	 * 单个调整分录失败时的提示信息
	 */
	public static String toString_Adj(Throwable ex) {
		return ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex);
	}

	/**
	 * 调整分录补充新维度：体系下已有的调整分录行把新维度（fieldmapped "dimN" 对应第 N 个预置维度字段）设为成员树中的不区分成员
	 */
	public static void updateAdjust2AddDim(long modelId, long dimId, String fieldmapped, long noneMemberId,
			String memberTreeEntity) {
		// "dim3" gives substring "3", which maps to index 2 of PRESET_DIMFIELDS; fieldmapped must
		// be "dim" followed by a number from 1, or the parse or the lookup throws.
		String key = CheckConstant.PRESET_DIMFIELDS.get(Integer.parseInt(fieldmapped.substring(3)) - 1);
		// Every row of every adjustment in the model is loaded and overwritten, including rows
		// that already carry a member for this field.
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id," + key + "classtype," + key + "dyn",
				new QFilter("adjust.model", "=", modelId).toArray());
		for (DynamicObject row : rows) {
			row.set(key + "classtype", memberTreeEntity);
			row.set(key + "dyn", noneMemberId);
		}
		SaveServiceHelper.save(rows);
	}

	/**
	 * checkAdjustByValidator 的校验参数
	 */
	public static class ValidatorArgs {
		private OperationResult validateResult;
		private String operationKey;
		private final ValidatorContext ctx = new ValidatorContext();
		private final List<AbstractValidator> validators = new ArrayList<>(4);

		public void setValidateResult(OperationResult validateResult) {
			this.validateResult = validateResult;
		}

		public void setOperationKey(String operationKey) {
			this.operationKey = operationKey;
		}

		public ValidatorContext getCtx() {
			return ctx;
		}

		public void addValidator(AbstractValidator validator) {
			validators.add(validator);
		}
	}

	/**
	 * 校验上下文
	 */
	public static class ValidatorContext extends ValidateContext {
		/**
		 * Stays 0 until set; AdjustSceneVersionValidator compares each adjustment's scene id with
		 * it.
		 */
		private long scenarioId;

		ValidatorContext() {
			// Each ValidatorArgs gets its own empty ValidateResult, so errors from one run do not
			// carry into another.
			super(EntityMetadataCache.getDataEntityType(ADJUST), new ValidateResult());
		}

		public long getScenarioId() {
			return scenarioId;
		}

		public void setScenarioId(long scenarioId) {
			this.scenarioId = scenarioId;
		}
	}
}
