// Stand-in of the kd.bos platform: the plug-ins registered for one operation, called by the operation host as one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/** The plug-in classes of a registration, joined by "," ("-" for none); each event reaches them in that order. */
final class PlugInChain extends AbstractOperationServicePlugIn {

	private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();

	PlugInChain(String classes) {
		if (!"-".equals(classes)) {
			for (String className : classes.split(",")) {
				plugIns.add(OperationHost.newInstance(className, AbstractOperationServicePlugIn.class));
			}
		}
	}

	@Override
	public void initialize(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option,
			OperationResult result) {
		super.initialize(entityType, operateMeta, option, result);
		plugIns.forEach(p -> p.initialize(entityType, operateMeta, option, result));
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		plugIns.forEach(p -> p.onPreparePropertys(e));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		plugIns.forEach(p -> p.onAddValidators(e));
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		plugIns.forEach(p -> p.beforeExecuteOperationTransaction(e));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		plugIns.forEach(p -> p.beginOperationTransaction(e));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		plugIns.forEach(p -> p.endOperationTransaction(e));
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		plugIns.forEach(p -> p.afterExecuteOperationTransaction(e));
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		plugIns.forEach(p -> p.onReturnOperation(e));
	}
}
