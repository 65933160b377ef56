// Stand-in of the kd.bos platform API: one error of an operation, with the pk of the entity it concerns.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

	private Object pkValue;
	private String message;
	private String errorLevel;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(Object pkValue, String message, String errorLevel) {
		this.pkValue = pkValue;
		this.message = message;
		this.errorLevel = errorLevel;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setErrorLevel(String errorLevel) {
		this.errorLevel = errorLevel;
	}
}
