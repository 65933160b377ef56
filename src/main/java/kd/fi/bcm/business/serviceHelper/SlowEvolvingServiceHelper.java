package kd.fi.bcm.business.serviceHelper;

import java.util.List;

/**
 * 多维库成员标签（缓慢变化）
 */
public class SlowEvolvingServiceHelper {

	public static void tagMembers(String modelNumber, String dimNumber, String tag, List<String> memberNumbers) {
		throw new UnsupportedOperationException("SlowEvolvingServiceHelper.tagMembers: implemented with its job");
	}

	public static void untagMembers(String modelNumber, String dimNumber, String tag, List<String> memberNumbers) {
		throw new UnsupportedOperationException("SlowEvolvingServiceHelper.untagMembers: implemented with its job");
	}
}
