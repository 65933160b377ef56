/*
 * Adds or removes one OLAP member tag for each member in a list, one server call per member.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.List;

import kd.bos.olap.OlapServer;

/**
 * 多维库成员标签（缓慢变化）
 */
public class SlowEvolvingServiceHelper {

	/**
	 * 为成员添加不限期的标签值
	 */
	public static void tagMembers(String modelNumber, String dimNumber, String tag, List<String> memberNumbers) {
		for (String member : memberNumbers)
			OlapServer.tagMember(modelNumber, dimNumber, member, tag, null, null);
	}

	/**
	 * An empty list makes no server call.
	 */
	public static void untagMembers(String modelNumber, String dimNumber, String tag, List<String> memberNumbers) {
		for (String member : memberNumbers)
			OlapServer.untagMember(modelNumber, dimNumber, member, tag);
	}
}
