// Stand-in of the kd.bos platform API: base class of operation plug-ins; every event is a no-op.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {

	protected OperationResult operationResult;
	protected OperateOption operateOption;
	protected MainEntityType billEntityType;
	/** The operation's registration; key "type" holds the operation type (save, delete, ...). */
	protected Map<String, Object> operateMeta;

	/** Called once by the operation host before the first event. */
	public void initialize(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option,
			OperationResult result) {
		this.billEntityType = entityType;
		this.operateMeta = operateMeta;
		this.operateOption = option;
		this.operationResult = result;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public OperateOption getOption() {
		return operateOption;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public void onReturnOperation(ReturnOperationArgs e) {
	}
}
