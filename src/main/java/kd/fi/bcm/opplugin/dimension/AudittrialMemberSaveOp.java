/*
 * Saves audit trail dimension members through the shared dimension member save flow, pointed at
 * the audit trail member entity and its tree entity. Beyond the inherited steps, it registers its
 * own validator and writes a save log for each member before the transaction. The other hooks only
 * call the parent.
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

/**审计线索成员保存的操作插件*/
public class AudittrialMemberSaveOp extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Does not call super, so only this validator is added here.
		e.addValidator(new AudittrialMemberSaveValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dys = e.getDataEntities();
		// Logged before the transaction opens, with one entry per member in the batch.
		for(DynamicObject dy:dys)
			SaveDimMemberHelper.saveLog(dy);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	/**
	 * These two entity names tell the inherited save flow which member and tree tables to use.
	 */
	@Override
	public String getModelType() {
		return "bcm_audittrialmember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_audittrialmembertree";
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
