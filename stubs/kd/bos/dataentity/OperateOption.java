// Stand-in of the kd.bos platform API: the variables of one operation, shared by its plug-in and validators.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new LinkedHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	/** The variable's value, or null when it is not set. */
	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}
}
