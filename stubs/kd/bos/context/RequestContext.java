// Stand-in of the kd.bos platform API: the current request's user, account and org, read from settings.
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

	private final String userId;
	private final String userName;
	private final String accountId;
	private final long orgId;

	/** From the system properties bcm.user.id, bcm.user.name, bcm.account.id and bcm.org.id. */
	private RequestContext() {
		userId = System.getProperty("bcm.user.id", "10001");
		userName = System.getProperty("bcm.user.name", "admin");
		accountId = System.getProperty("bcm.account.id", "1001");
		orgId = Long.parseLong(System.getProperty("bcm.org.id", "100000"));
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Makes the context current on this thread (the thread pool uses it for the caller's context). */
	public static void set(RequestContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getUserName() {
		return userName;
	}

	public String getAccountId() {
		return accountId;
	}

	public long getOrgId() {
		return orgId;
	}
}
