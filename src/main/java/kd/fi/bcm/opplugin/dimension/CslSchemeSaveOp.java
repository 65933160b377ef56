/*
 * After the save transaction, links each newly saved scheme node into the scene member tree. Every
 * level-2 row of the same model gets a new entry in its scenecslscheme collection that points at
 * the node's id, and those rows are then saved. Nodes with nodetype "0" are skipped, and so are
 * saves whose ope_type option equals the edit status. Saving happens once per data entity, and a
 * model with no level-2 scene rows is skipped.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 视图模板
 */
public class CslSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CslSchemeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dy : e.getDataEntities()) {
            if (OperationStatus.EDIT.toString().equals(getOption().getVariableValue("ope_type")) ||
                    "0".equals(dy.getString("nodetype"))) {
                continue;
            }

            long id = dy.getLong("id");
            long modelId = dy.getLong("model.id");

            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("level", "=", 2);
            DynamicObject[] sceneDys = BusinessDataServiceHelper.load("bcm_scenemembertree", "scenecslscheme, id", qf.toArray());
            if (sceneDys.length == 0) {
                continue;
            }

            // The entry type is taken from the first row's collection so that new entries match
            // the multi-value field's row type; fbasedataid holds the referenced scheme id.
            DynamicObjectType sceneCslDyType = sceneDys[0].getDynamicObjectCollection("scenecslscheme").getDynamicObjectType();

            for (DynamicObject sceneDy : sceneDys) {
                DynamicObjectCollection sceneCslDys = sceneDy.getDynamicObjectCollection("scenecslscheme");
                DynamicObject sceneCslDy = new DynamicObject(sceneCslDyType);
                sceneCslDy.set("fbasedataid", id);
                sceneCslDys.add(sceneCslDy);
            }

            SaveServiceHelper.save(sceneDys);
        }
    }
}
