/*
 * Deletes data collection log rows whose collect time is more than seven days old and whose log
 * type is '0'. The delete runs in the begin-transaction hook; the before and end hooks do nothing.
 */
package kd.fi.bcm.opplugin.datacollectlog;

import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.common.BCMConstant;

/**
 * 清理大于7天的数据采集日志
 */
public class DatacollectLogAutoCleanOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The offset -7*60*60*24 evaluates to -604800, seven days counted in seconds. Rows of any
        // other log type are kept whatever their age.
        String sql = "delete from t_bcm_datacollectlog where fcollecttime < DATEADD(NOW(), -7*60*60*24) and flogtype = '0'";
        DB.execute(BCMConstant.DBROUTE, sql);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
