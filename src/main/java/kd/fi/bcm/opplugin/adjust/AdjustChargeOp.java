/*
 * Stops an operation before its transaction when no records are selected. The other hooks are
 * overridden with empty bodies, so this plugin adds no fields to load and does nothing during or
 * after the transaction.
 */
package kd.fi.bcm.opplugin.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

public class AdjustChargeOp extends AbstractBcmBaseOpServicePlugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty selection throws KDBizException with the localized message keyed
		// AdjustChargeOp_0, which ends the operation before any transaction begins.
		if (dataEntities.length <= 0) {
			throw new KDBizException(ResManager.loadKDString("请选择至少一条数据。", "AdjustChargeOp_0",
					"fi-bcm-opplugin", new Object[0]));
		}
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}
