package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * 操作日志
 */
public class OperationLogUtil {

	/**
	 * The log entry of an operation of the consolidation app on the entity, by the current user and org,
	 * now. The model (may be null) is not part of the entry.
	 */
	public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntity) {
		// User and org come from the request context of the calling thread, not from the model.
		RequestContext ctx = RequestContext.get();
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDescription);
		logInfo.setBizObjID(bizEntity);
		logInfo.setBizAppID(ApplicationTypeEnum.BCM.getNumber());
		logInfo.setUserID(ctx.getCurrUserId());
		logInfo.setOrgID(ctx.getOrgId());
		// The time is taken when the entry is built, not when the log service stores it.
		logInfo.setOpTime(new Date());
		return logInfo;
	}

	/**
	 * Both texts are resolved in the current language when the entry is built, then passed on.
	 */
	public static AppLogInfo buildLogInfo(OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDesc, Long modelId,
			String bizEntity) {
		return buildLogInfo(opName.loadKDString(), opDesc.loadKDString(), modelId, bizEntity);
	}

	/**
	 * Builds the entry and writes it to the log service.
	 */
	public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntity) {
		// The service is looked up on every call; nothing is kept between calls.
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		logService.addLog(buildLogInfo(opName, opDescription, modelId, bizEntity));
	}
}
