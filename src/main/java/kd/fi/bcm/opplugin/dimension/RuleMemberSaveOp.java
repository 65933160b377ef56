/*
 * Save operation for rule-dimension members. It registers RuleMemberSaveValidator and, before the
 * transaction, writes a log entry for each entity through SaveDimMemberHelper.saveLog. Every other
 * hook defers to DimensionMemberSaveOp, with the rule member and tree entity names supplied
 * through the two getters.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;

/**
 * 规则维的保存校验
 */
public class RuleMemberSaveOp extends DimensionMemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This validator only runs the inherited DimensionMemberSaveValidator checks.
        e.addValidator(new RuleMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // One log entry is written for each entity, so a batch save logs every member separately.
        DynamicObject[] dys = e.getDataEntities();
        for(DynamicObject dy : dys){
            SaveDimMemberHelper.saveLog(dy);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

	@Override
	public String getModelType() {
		// These rule entity names are the only values specific to this dimension that reach the
		// base operation.
		return "bcm_rulemember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_rulemembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
