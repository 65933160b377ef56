// Stand-in of the kd.bos platform API: the permission service; the stand-in caches no permissions.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/** Nothing to clear: the stand-in reads permissions from storage each time. */
	public static void clearAllCache() {
	}
}
