// Stand-in of the kd.bos platform API: result of an operation: success pks, errors, message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private int billCount;
	private boolean success = true;
	private String message;

	/** Live and mutable. */
	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
	}

	/** Live and mutable. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
