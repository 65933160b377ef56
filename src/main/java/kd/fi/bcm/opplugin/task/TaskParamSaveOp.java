/*
 * Refreshes task status records for the report tasks of a task parameter's catalog when the
 * parameter save ends its transaction. Only the first data entity is read; its catalog id selects
 * the task configurations of report type, and their ids go to the status helper.
 */
package kd.fi.bcm.opplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.enums.TaskTypeEnum;

public class TaskParamSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject taskParam = e.getDataEntities()[0];

        Long taskCatalogId = taskParam.getDynamicObject("taskcatalog").getLong("id");
        QFilter qfCatalog = new QFilter("taskcatalog", QCP.equals, taskCatalogId);
        // Only configurations whose task type equals the report value, compared as a string, are
        // refreshed.
        QFilter qfTaskType = new QFilter("tasktype", QCP.equals, String.valueOf(TaskTypeEnum.REPORT.getValue()));
        DynamicObjectCollection reportTasks = QueryServiceHelper.query("bcm_taskconfig", "id",
                new QFilter[]{qfCatalog, qfTaskType});

        MyTaskStatusHelper.refreshTaskStatusRecord(reportTasks);
    }
}
