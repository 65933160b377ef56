/*
 * Runs the delete operation for consolidation models. Before deletion, ModelDeleteValidator is
 * registered to reject models that have reports or that the user may not delete. Inside the
 * transaction, each model's OLAP cube schemes are dropped if the cube exists, and then all
 * selected models' data is cleared in one batch. After the transaction, each model's function
 * permissions and user-role assignments are removed and the permission cache is cleared. Finally,
 * the related EPBS table data is deleted, and a failure in that last step is only logged. The
 * public helpers query a model's dimension tree tables and delete their rows by model id.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;

public class ModelDeleteOp extends AbstractOperationServicePlugIn {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Rows that fail this validator never reach the transaction steps below.
        e.addValidator(new ModelDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Reads "number" and "datasource.id", which onPreparePropertys adds to the loaded fields.
        DynamicObject[] dys = e.getDataEntities();
        List<Object> modelpkids=new ArrayList(10);
        for(DynamicObject dy : dys){
            // The cast assumes the primary key is a Long.
            long modelId =(Long)dy.getPkValue();
            modelpkids.add(modelId);
            String modelNumber =dy.getString("number");
            Long datasource = dy.getLong("datasource.id");
            queryIsQuote(modelId, datasource);
            //删除scheme
            if (OlapServiceHelper.isExistCube(modelNumber))
            {
                // Cube schemes are dropped per model only when a cube with the model's number
                // exists, so models without a cube do not fail here.
                OlapServiceHelper.dropCubeSchemes(modelNumber);
            }
        }
        if(modelpkids!=null &&!modelpkids.isEmpty())
        {
            // All collected model ids are passed at once, so the data is cleared in one call after
            // every cube has been handled.
            ModelDataClearUtils.clearModels(modelpkids.toArray());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These fields must be loaded, or the transaction step would read empty values for the
        // number and data source.
        fieldKeys.add("number");
        fieldKeys.add("datasource");
        fieldKeys.add("reporttype");



    }

    private void queryIsQuote(Long model, Long datasource) {
        QFilter qf1 = new QFilter("id", "!=", model);
        QFilter qf2 = new QFilter("datasource", "=", datasource);
        QueryServiceHelper.exists("bcm_model", new QFilter[]{qf1, qf2});
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        if (dys != null) {
            for (DynamicObject dy : dys) {
                // The primary key is converted through its string form to a Long model id.
                String modelId = dy.getPkValue().toString();
                Long model = Long.valueOf(modelId);
                // 删除权限
                BcmFunPermissionHelper.delPermBymodelId(model);
                //删除模型下的用户角色分配
                BcmFunPermissionHelper.delPermUserRoleByModelId(model);
                //删除权限缓存
                PermissionServiceHelper.clearAllCache();
            }
        }
        // This runs after the transaction; an exception is logged and swallowed so it cannot undo
        // the model deletion.
        try {

            ModelDataClearUtils.deleteEpbsTableDatas(dys,ModelTransferServiceHelper.addEntitys);
        }catch (Exception ex){
            LOG.error(ex.getMessage(),ex);
        }
    }

    /**
     * 根据modelID，获取当前体系包含的成员列表
     * @param modelId
     * @return
     */
    public List<String> getAllMemberTree(String modelId){
        List<String> ls = new ArrayList<>();
        QFilter filter = new QFilter("model.id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter};
        // Each bcm_dimension row of the model names the tree table that holds that dimension's
        // members; if there are none, the list is empty.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", "membermodel", filters, "");
        if (dcs != null && dcs.size() != 0) {
            for (DynamicObject dyo : dcs ) {
                // 拿membermodel的名称
                ls.add(dyo.getString("membermodel"));
            }
        }
        return ls;
    }
    // 拿membermodel数据表的名称，将末尾的tree去掉就是对应的成员表的名称。

    /**
     * 根据上一步查询到的树形表的集合，得到树形表对应的成员表集合
     * @param ls
     * @return
     */
    public List<String> getAllMember(List<String> ls) {
        List<String> memberls = new ArrayList<>(ls.size());
        for(String tableName : ls){
            String memberName;
            // The intercompany tree does not follow the naming rule, so its member table is mapped
            // by name.
            if("bcm_icmembertree".equals(tableName)){
                memberName = "bcm_intercompanymember";
            }else{
                // Other names drop their last four characters, for example "xxxtree" becomes
                // "xxx"; a name shorter than four characters would throw
                // StringIndexOutOfBoundsException.
                memberName = tableName.substring(0, tableName.length() - 4);
            }
            memberls.add(memberName);
        }

        return memberls;
    }


    //删立方表
    public void deleteOlap(String modelNumber) {
        OlapServiceHelper.dropCubeSchemes(modelNumber);
    }

    /**
     * 根据几个树形表的list，删除几个树型表里的元素
     * @param modelId
     * @param ls
     */
    public void deleteTableAllMember(String modelId, List<String> ls){

        List<String> list = new ArrayList<>();
        for(String form : ls){
            QFilter filter = new QFilter("model.id" , "=", LongUtil.toLong(modelId));
            QFilter[] filters = {filter};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), form, "id", filters, "");

            // Ids are gathered per table and deleted in one call; clearing the list afterwards
            // keeps one table's ids out of the next table's delete.
            if(dcs != null){
                if(dcs.size() != 0){
                    for(DynamicObject dc : dcs){
                        list.add(dc.getString("id"));
                    }
                }

                Object[] pks = list.toArray();
                BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType(form), pks);
                // 一定要清空list，防止数据进入下个树型表里。
                list.clear();
            }
        }
    }

    /**
     * 删除整个维度表
     * @param modelId
     */
    public void deleteDimension(String modelId) {
        QFilter filter = new QFilter("model.id" , "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter};

        // Only ids are queried; the rows are then deleted through the bcm_dimension entity type in
        // one batch.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", "id", filters, "");
        if(dcs != null){
            List<String> list = new ArrayList<>();
            if(dcs.size() != 0){
                for(DynamicObject dc : dcs){
                    list.add(dc.getString("id"));
                }
            }
            Object[] pks = list.toArray();
            BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_dimension"), pks);
        }
    }



}
