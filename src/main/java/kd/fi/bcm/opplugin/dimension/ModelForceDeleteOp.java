/*
 * Runs the forced model delete: it reuses the normal delete steps but registers no validators, so
 * models with reports or without user permission are still deleted. After the parent's
 * post-transaction cleanup of permissions and EPBS data, it deletes every bcm_reportentity row of
 * the deleted models. When the "appnumber" option names an EPM application, it also deletes the
 * models' control versions, dimension matching rules, member mappings and task list rows. Each
 * cleanup queries the ids with a model-id "in" filter and then deletes by those ids in one batch
 * per entity.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.AppUtil;

public class ModelForceDeleteOp extends ModelDeleteOp {

    /**
     * Not calling the parent leaves ModelDeleteValidator unregistered, so nothing blocks the
     * delete.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 省去校验
        System.out.println("省去校验");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The parent's permission and EPBS cleanup runs before the extra deletes below.
        super.afterExecuteOperationTransaction(e);

        List<Long> idsList = new ArrayList<Long>(16);
        String appNum = this.getOption().getVariableValue("appnumber");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Ids are collected from all deleted models so each cleanup needs one query and one
        // delete.
        for(int i = 0; i < dataEntities.length; i++){
            idsList.add(dataEntities[i].getLong("id"));
        }
        if(idsList.size() != 0){
            // 删除报表
            DynamicObjectCollection exitReport = isExitReport(idsList);
            // A delete is issued only when the query found rows, so empty results cost no delete
            // call.
            if(exitReport != null && exitReport.size() != 0){
                // 批量传id
                List<Object> idsReport = exitReport.stream()
                        .map(x -> x.get("id")).collect(Collectors.toList());

                QFilter filter = new QFilter("id","in",idsReport);
                // 批量删除
                DeleteServiceHelper.delete("bcm_reportentity", new QFilter[] {filter});
            }
            // The extra entities are cleaned only for EPM applications; for other applications,
            // only reports are removed.
            if(AppUtil.isEpmAppId(appNum)){
                // 控制版本
                DynamicObjectCollection exitControlVersion = isExitControlVersion(idsList);
                if(exitControlVersion != null && exitControlVersion.size() != 0){
                    // 批量传id
                    List<Object> idsControlVersion = exitControlVersion.stream()
                            .map(x -> x.get("id")).collect(Collectors.toList());

                    QFilter qfmodel = new QFilter("id", "in", idsControlVersion);

                    // 批量删除
                    DeleteServiceHelper.delete("eb_controlversion", new QFilter[] {qfmodel});
                }

                // 规则匹配  dimmaterule
                DynamicObjectCollection exitDimMateRule = isExitDimMateRule(idsList);
                if(exitDimMateRule != null && exitDimMateRule.size() != 0){
                    // 批量传id
                    List<Object> idsDimMateRule = exitDimMateRule.stream()
                            .map(x -> x.get("id")).collect(Collectors.toList());

                    QFilter qfmodel = new QFilter("id", "in", idsDimMateRule);

                    // 批量删除
                    DeleteServiceHelper.delete("eb_dimmaterule", new QFilter[] {qfmodel});
                }

                // 成员配置  dimmembermapping
                DynamicObjectCollection exitDimmemberMapping = isExitDimmemberMapping(idsList);
                if(exitDimmemberMapping != null && exitDimmemberMapping.size() != 0){
                    // 批量传id
                    List<Object> idsDimmemberMapping = exitDimmemberMapping.stream()
                            .map(x -> x.get("id")).collect(Collectors.toList());

                    QFilter qfmodel = new QFilter("id", "in", idsDimmemberMapping);

                    // 批量删除
                    DeleteServiceHelper.delete("eb_dimmembermapping", new QFilter[] {qfmodel});
                }

                // 任务表
                DynamicObjectCollection exitTask = isExitTask(idsList);
                if(exitTask != null && exitTask.size() != 0){
                    // 批量传id
                    List<Object> idsTask = exitTask.stream()
                            .map(x -> x.get("id")).collect(Collectors.toList());

                    QFilter qfmodel = new QFilter("id", "in", idsTask);

                    // 批量删除
                    DeleteServiceHelper.delete("eb_tasklist", new QFilter[] {qfmodel});
                }
            }

        }
    }

    /**
     * 检测报表是否存在数据
     * @param idsList
     * @return
     */
    private DynamicObjectCollection isExitReport(List<Long> idsList) {

        // Returns only the id column of every report for the given models, for the batch delete.
        QFilter filter = new QFilter("model.id","in",idsList);
        QFilter[] filters = {filter};
        return QueryServiceHelper.query("bcm_reportentity","id", filters);
    }

    /**
     * 检测控制版本是否存在数据
     * @param idsList
     * @return
     */
    private DynamicObjectCollection isExitControlVersion(List<Long> idsList) {

        QFilter filter = new QFilter("model.id","in",idsList);
        QFilter[] filters = {filter};
        // Control version ids for the given models; an empty result leads to no delete.
        return QueryServiceHelper.query("eb_controlversion", "id", filters);

    }

    private DynamicObjectCollection isExitDimMateRule(List<Long> idsList){
        QFilter filter = new QFilter("model.id", "in", idsList);
        QFilter[] filters = {filter};
        // Dimension matching rule ids for the given models, used by the EPM-only cleanup.
        return QueryServiceHelper.query("eb_dimmaterule", "id", filters);
    }

    private DynamicObjectCollection isExitDimmemberMapping(List<Long> idsList){
        QFilter filter = new QFilter("model.id", "in", idsList);
        QFilter[] filters = {filter};
        // Member mapping ids for the given models, used by the EPM-only cleanup.
        return QueryServiceHelper.query("eb_dimmembermapping", "id", filters);
    }
    /**
     * 检测任务表是否存在数据
     * @param idsList
     * @return
     */
    private DynamicObjectCollection isExitTask(List<Long> idsList) {
        QFilter filter = new QFilter("model.id","in",idsList);
        // Task list ids for the given models; these rows are deleted only for EPM applications.
        return QueryServiceHelper.query("eb_tasklist", "id", new QFilter[] { filter });
    }
}
