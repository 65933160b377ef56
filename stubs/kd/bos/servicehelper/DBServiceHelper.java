// Stand-in of the kd.bos platform API: global ids.
package kd.bos.servicehelper;

import kd.bos.orm.impl.DataStore;

public class DBServiceHelper {

	private DBServiceHelper() {
	}

	/** A new id, unique in this process and larger than those of earlier runs (seeded from the clock). */
	public static long genGlobalLongId() {
		return DataStore.newId();
	}
}
