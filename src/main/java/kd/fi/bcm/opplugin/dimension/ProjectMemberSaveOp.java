/*
 * Save operation for project-dimension members. Every lifecycle hook defers to
 * DimensionMemberSaveOp. It differs from the base only in the validator it registers and in the
 * member and tree entity names returned by getModelType and getTreeModelType. No logging or
 * post-transaction work is added.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 项目维的保存校验
 */
public class ProjectMemberSaveOp extends DimensionMemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This registers RuleMemberSaveValidator, whose validate only calls
        // DimensionMemberSaveValidator.validate, so the base checks are what run.
        e.addValidator(new RuleMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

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
		// These project entity names are what the base operation receives through the two getters.
		return "bcm_eb_projectmember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_eb_projectmembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
