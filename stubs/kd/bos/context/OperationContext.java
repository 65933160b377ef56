// Stand-in of the kd.bos platform API: the current operation's context (the stand-in keeps no state in it).
package kd.bos.context;

public class OperationContext {

	private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

	public static OperationContext get() {
		return CURRENT.get();
	}
}
