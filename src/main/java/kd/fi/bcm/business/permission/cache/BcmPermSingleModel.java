package kd.fi.bcm.business.permission.cache;

import java.util.Map;

/**
 * 权限项配置（单例）
 */
public class BcmPermSingleModel {

	private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

	private BcmPermSingleModel() {
	}

	public static BcmPermSingleModel getInstance() {
		return INSTANCE;
	}

	/**
	 * Entity number to (operation key to "&lt;x&gt;@&lt;permission item id&gt;").
	 */
	public Map<String, Map<String, String>> getPermitem() {
		throw new UnsupportedOperationException("BcmPermSingleModel.getPermitem: implemented with its job");
	}
}
