/*
 * Save operation for currency members that reuses the base member save op. It supplies its own
 * validator and the currency member and tree entity keys, and writes a log entry for each member
 * before the transaction runs. Most of the other overrides only delegate to the base class.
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

public class CurrencyMemberSaveOp extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// super is not called here, so this method adds only the currency validator.
		e.addValidator(new CurrencyMemberSaveValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Logging runs after the base preparation, once for each member in the batch.
		DynamicObject[] dys=e.getDataEntities();
		for(DynamicObject dy:dys) {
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
		return "bcm_currencymember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_currencymembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
