/*
 * Gives operation plugins one shared way to report a failed record: addErrorMsg removes its id
 * from the current operation result's success ids and adds an error-level entry carrying the
 * message.
 */
package kd.fi.bcm.opplugin;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ErrorLevel;

public abstract class AbstractBcmBaseOpServicePlugin extends AbstractOperationServicePlugIn {
    protected void addErrorMsg(Long pkid, String msg) {
        //移除成功数据
        getOperationResult().getSuccessPkIds().remove(pkid);
        //添加错误信息
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
    }
}
