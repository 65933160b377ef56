/*
 * Eagerly built singleton that reads the operation-to-permission-item mapping; it keeps no state,
 * so each getPermitem call queries bcm_oppermitem again and returns a new map.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
	 * Entity number to (operation key to "&lt;app&gt;@&lt;permission item id&gt;"), from bcm_oppermitem.
	 */
	public Map<String, Map<String, String>> getPermitem() {
		Map<String, Map<String, String>> items = new HashMap<>(16);
		// A row with entity E, opkey save, app A and permitem P yields items[E][save] = "A@P"; a
		// later row with the same entity and opkey overwrites the earlier one.
		for (DynamicObject row : QueryServiceHelper.query("bcm_oppermitem", "entity,opkey,app,permitem", new QFilter[0])) {
			items.computeIfAbsent(row.getString("entity"), k -> new HashMap<>(4)).put(row.getString("opkey"),
					row.getString("app") + "@" + row.getString("permitem"));
		}
		return items;
	}
}
