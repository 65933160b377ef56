// Stand-in of the kd.bos platform API: arguments of onReturnOperation; the plug-in may rewrite the result.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {

	private final OperationResult operationResult;

	public ReturnOperationArgs(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
