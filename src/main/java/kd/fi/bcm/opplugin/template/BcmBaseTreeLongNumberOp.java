/*
 * Fills in long number, full name and level for tree-shaped base data inside the save or submit
 * transaction, joining each entity's number and name onto its parent's values. onPreparePropertys
 * makes the platform load the fields the transaction step reads and writes.
 * beginOperationTransaction takes the parent's values from the loaded parent reference first, then
 * from an entity in the same batch, then from a database query. Entities are handled in batch
 * order, so a parent earlier in the batch already has its new long number when a child looks it
 * up.
 */
package kd.fi.bcm.opplugin.template;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 树形主数据长编码处理类
 */
public class BcmBaseTreeLongNumberOp extends AbstractOperationServicePlugIn {

    /**
     * Without these keys the fields would not be loaded on the entities, and the reads and sets
     * below would have no data to work on.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("level");
        e.getFieldKeys().add("parent_id");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("fullname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With no operation metadata there is no operation type to check, so nothing is changed.
        Map<String, Object> operMeta = this.operateMeta;

        if(null == operMeta) {
            return;
        }

        ORM orm = ORM.create();
        String operateType = (String)operMeta.get("type");
        // These are the parent fields read when the parent has to be queried from the database.
        String selectField = "id,longnumber,fullname,level";

        if (StringUtils.isNotEmpty(operateType) && (operateType.equals("save") || operateType.equals("submit"))) {
            //批量执行保存操作,根据上级赋予全名、长编码、层级的值
            DynamicObject[] list = e.getDataEntities();
            // The delimiter stays "." if the batch is empty or the first entity's type has no
            // ParentBasedataProp. The value found on the first entity is used for every entity in
            // the batch.
            String longNumberDLM = ".";
            if (list.length > 0) {
                for (IDataEntityProperty iProperty:list[0].getDataEntityType().getProperties()) {
                    if (iProperty instanceof ParentBasedataProp) {
                        longNumberDLM = ((ParentBasedataProp) iProperty).getLongNumberDLM();
                        break;
                    }
                }
            }
            for (final DynamicObject doj : list) {
                String number = doj.getString("number");
                String name = doj.getString("name");
                int level = doj.getInt("level");
                String parentLongnumber = "";
                String parentLongname = "";
                int parentLevel = 0;
                Object parentId = doj.get("parent_id");
                // Entities whose type has no "parent" property are left untouched.
                if(doj.getDataEntityType().getProperties().get("parent") != null){
                    parentLongnumber = doj.getString("parent.longnumber");
                    parentLongname = doj.getString("parent.fullname");
                    parentLevel = doj.getInt("parent.level");
                    // A blank number leaves longnumber as it is, but full name and level are still
                    // set below.
                    if(StringUtils.isNotBlank(number)){
                        if(!StringUtils.isNotBlank(parentLongnumber)){
                            // The parent reference gave no long number, so the batch is searched
                            // for the entity whose id equals parent_id. A match also replaces the
                            // parent full name and level.
                            for (final DynamicObject dynamicObject : list) {
                                if (dynamicObject.get("id").equals(parentId)) {
                                    parentLongnumber = dynamicObject.getString("longnumber");
                                    parentLongname = dynamicObject.getString("fullname");
                                    parentLevel = dynamicObject.getInt("level");
                                    break;
                                }
                            }
                            if(StringUtils.isNotBlank(parentLongnumber)){
                                doj.set("longnumber", parentLongnumber + longNumberDLM +number);
                            }else {
                                // A database lookup is made only for a nonzero Long parent id. Any
                                // other id makes the entity a root, so its long number is just its
                                // own number.
                                if (parentId instanceof Long && (( Long) parentId).longValue() != 0) {
                                    QFilter filter = new QFilter("id","=", parentId);
                                    DynamicObject tempDoj = orm.queryOne(doj.getDataEntityType().getName(),selectField,new QFilter[] {filter});
                                    if (tempDoj != null) {
                                        parentLongnumber = tempDoj.getString("longnumber");
                                        parentLongname = tempDoj.getString("fullname");
                                        parentLevel = tempDoj.getInt("level");
                                        if(StringUtils.isNotBlank(parentLongnumber)){
                                            doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                                        }else{
                                            doj.set("longnumber", number);
                                        }
                                    } else {
                                        doj.set("longnumber", number);
                                    }
                                } else {
                                    doj.set("longnumber", number);
                                }
                            }
                        }else{
                            // For example, parent long number "A.B", delimiter "." and number "C"
                            // give "A.B.C".
                            doj.set("longnumber", parentLongnumber + longNumberDLM +number);
                        }
                    }
                    // The same delimiter joins names. For example, parent full name "Assets" and
                    // name "Cash" give "Assets.Cash". With no parent name, the name alone is used.
                    if(StringUtils.isNotBlank(name)){
                        if(StringUtils.isNotBlank(parentLongname)){
                            doj.set("fullname", parentLongname + longNumberDLM + name);
                        }else{
                            doj.set("fullname", name);
                        }
                    }
                    // A parent at level 2 gives level 3. A parent level of 0 (none found) keeps
                    // the entity's own level.
                    if(parentLevel != 0){
                        doj.set("level", parentLevel+1);
                    }else{
                        doj.set("level", level);
                    }
                }
            }
        }
    }

}
