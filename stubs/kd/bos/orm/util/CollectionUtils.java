// Stand-in of the kd.bos platform API: collection helpers.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
