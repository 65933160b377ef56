/*
 * Recalculates exchange-rate difference rows for the selected report adjustments in
 * beginOperationTransaction. The ids first pass scene, data, permission and dimension validators.
 * Each adjustment whose rows and status qualify then gets new rows from
 * AdjustRateDiffCreateService. One transaction then updates the adjustments, deletes their old
 * currency- and rate-difference rows and saves the new rows. Outcomes gather in a private
 * OperationResult, which onReturnOperation copies over the framework's result.
 */
package kd.fi.bcm.opplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 *@description: 重新计算汇差 操作插件
 */
public class AdjustCreateDiffOp extends AbstractBcmBaseOpServicePlugin {

	/**
	 * Holds success ids, errors and the success flag for the whole run; it is separate from
	 * getOperationResult(), and only onReturnOperation passes it to the caller.
	 */
	protected OperationResult operationResult = new OperationResult();
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Every selected id starts as a success and the bill count is the number selected;
		// addErrorMsg later removes the ids that fail.
		List<Long> ids = Arrays.stream(e.getDataEntities()).map(p -> p.getLong("id")).collect(Collectors.toList());
		operationResult.getSuccessPkIds().addAll(ids);
		operationResult.setBillCount(ids.size());
		// The model, scene, year and period option variables must be numeric strings, since
		// parseLong throws on anything else.
		Long model = Long.parseLong(getOption().getVariableValue("model"));
		long scene = Long.parseLong(getOption().getVariableValue("scene"));
		Long tarYear = Long.parseLong(getOption().getVariableValue("year"));
		Long tarPeriod = Long.parseLong(getOption().getVariableValue("period"));

		OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(model, ids.parallelStream().collect(Collectors.toList()), args -> {
			args.setValidateResult(getOperationResult());
			args.setOperationKey("btn_adddiffentry");
			args.getCtx().setScenarioId(scene);

			args.addValidator(new AdjustSceneVersionValidator());
			args.addValidator(new AdjustCheckDataNotNullValidator());
			args.addValidator(new AdjustCheckPermValidator());
			args.addValidator(new AdjustCheckDimMemValidator());
		});
		// Each validation error moves into the private result without a number prefix, which also
		// drops its pk from the success ids.
		tempResult.getAllErrorInfo().forEach(error -> {
			addErrorMsg((Long) error.getPkValue(),"", error.getMessage());
		});
		// Keeps only the ids the validators passed; the loop below walks this set of the
		// framework's result.
		getOperationResult().getSuccessPkIds().retainAll(tempResult.getSuccessPkIds());

		List<DynamicObject> resultDataList = new ArrayList<>(10);
		List<DynamicObject> resultList = new ArrayList<>(10);

		AdjustRateDiffCreateService rateDiff;
		try {
			rateDiff = new AdjustRateDiffCreateService(model, scene, tarYear, tarPeriod);
		}catch (KDBizException ex){
			// If the service cannot be built, every selected adjustment of this model gets the
			// exception's message, and the method returns before any save or log.
			QFBuilder qfBuilder = new QFBuilder("model","=",model);
			qfBuilder.add("id","in",ids);
			DynamicObject[] adjusts = BusinessDataServiceHelper.load("bcm_rptadjust", "id,number", qfBuilder.toArray());
			if(adjusts == null || adjusts.length == 0){
				return;
			}
			for (DynamicObject dy : adjusts) {
				addErrorMsg(dy.getLong("id"), dy.getString("number"), ex.getMessage());
			}
			return;
		}
		// The adjustment and its generated rows are gathered only when checkSingleAdjust passes
		// and generation does not throw, so one failing adjustment does not stop the others.
		AdjustOperationThreadHelper.iterator(getOperationResult().getSuccessPkIds(), true, (adjust, list) -> {
			if (checkSingleAdjust(adjust, list)) {
				try {
					resultDataList.addAll(rateDiff.createRateDiffSingleElim(list, adjust.getBoolean("multiplecurrency")));
					adjust.set("spreadjson", null);
					adjust.set("data", null);
					resultList.add(adjust);
				} catch (Throwable ex) {
					addErrorMsg(adjust.getLong("id"),adjust.getString("number"),AdjustmentServiceHelper.toString_Adj(ex));
				}
			}
		});
		// The save step runs only while the private result still holds at least one successful id.
		if (operationResult.getSuccessPkIds().size() > 0) {
			try (TXHandle tx = TX.required()) {
				try {
					SaveServiceHelper.update(resultList.toArray(new DynamicObject[resultList.size()]));
					// Old currency- and rate-difference rows of the successful adjustments are
					// deleted before the new rows are saved, so a rerun replaces them instead of
					// adding duplicates.
					DeleteServiceHelper.delete("bcm_rptadjustdata",
							new QFilter[] { new QFilter("adjust", "in", operationResult.getSuccessPkIds()), new QFilter(
									"entryrowtype", "in", new String[] { AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "", AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + "" }) });
					SaveServiceHelper.save(resultDataList.toArray(new DynamicObject[resultDataList.size()]));
				} catch (Throwable ex) {
					// Any failure rolls back the update, delete and save together, leaves no id
					// successful and adds one error with pk 0 and no number.
					tx.markRollback();
					operationResult.getSuccessPkIds().clear();
					addErrorMsg(0L,"", ThrowableHelper.toString(ex));
				}
			}
		}
		// The completion log entry is written even when some adjustments failed.
		final ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
				ResManager.loadKDString("汇率差计算已完成。", "AdjustCreateDiffOp_4",
						"fi-bcm-opplugin", new Object[0]),
				ResManager.loadKDString("汇率差计算已完成。", "AdjustCreateDiffOp_3",
						"fi-bcm-opplugin", new Object[0]),
				model, "bcm_rptadjust");
		logService.addLog(logInfo);
	}
	/**
	 * An empty row list fails first; otherwise only status BACK, TEMPSAVE or SAVE passes, and any
	 * other status, null included, records an error and returns false.
	 */
	private boolean checkSingleAdjust(DynamicObject adjust, List<DynamicObject> list) {
		String status = adjust.getString("status");
		if (list == null || list.isEmpty()) {
			addErrorMsg(adjust.getLong("id"),adjust.getString("number"),
					ResManager.loadKDString("明细分录不能为空。", "AdjustCreateDiffOp_1",
							"fi-bcm-opplugin", new Object[0]));
			return false;
		} else if (RptAdjustStatusEnum.BACK.status().equals(status) || RptAdjustStatusEnum.TEMPSAVE.status().equals(status)
				|| RptAdjustStatusEnum.SAVE.status().equals(status)) {

			return true;
		} else {
			addErrorMsg(adjust.getLong("id"),adjust.getString("number"),
					ResManager.loadKDString("只能对暂存，保存及已打回的分录计算汇差。", "AdjustCreateDiffOp_0",
							"fi-bcm-opplugin", new Object[0]));
			return false;
		}
	}
	/**
	 * Replaces the caller's success ids and errors with those of the private result, along with
	 * its bill count and success flag.
	 */
	public void onReturnOperation(ReturnOperationArgs e){
		e.getOperationResult().getSuccessPkIds().clear();
		e.getOperationResult().getAllErrorInfo().clear();
		e.getOperationResult().getAllErrorInfo().addAll(operationResult.getAllErrorInfo());
		e.getOperationResult().setSuccessPkIds(operationResult.getSuccessPkIds());
		e.getOperationResult().setBillCount(operationResult.getBillCount());
		e.getOperationResult().setSuccess(operationResult.isSuccess());
	}
	/**
	 * Writes to the private result, not the framework's, and marks the whole run unsuccessful; a
	 * number is prefixed with a full-width colon, e.g. A1 and message x give A1：x, while an empty
	 * number leaves the message alone.
	 */
	protected void addErrorMsg(Long pkid,String number, String msg) {

		//移除成功数据
		operationResult.getSuccessPkIds().remove(pkid);
		operationResult.setSuccess(false);
		//添加错误信息
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		if(StringUtils.isEmpty(number)){
			operateErrorInfo.setMessage(msg);
		} else {
			operateErrorInfo.setMessage(number+"："+msg);
		}
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		operationResult.addErrorInfo(operateErrorInfo);
	}
}
