package kd.fi.bcm.common.cache.prop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 维度上定义的自定义属性
 */
public class DefinedPropertyUtil {

	/**
	 * Numbers of the custom properties defined on the dimension (bcm_dimension.entryentity.entrynumber);
	 * each is a property of the dimension's member entity.
	 */
	public static List<String> getDefinedProperty(long dimId) {
		List<String> properties = new ArrayList<>(10);
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "entryentity.entrynumber",
				new QFilter("id", "=", dimId).toArray())) {
			String number = row.getString("entryentity.entrynumber");
			// The query gives one row per entry, so numbers are deduplicated, keeping first-seen
			// order; empty ones are skipped.
			if (StringUtils.isNotEmpty(number) && !properties.contains(number)) {
				properties.add(number);
			}
		}
		// An unknown dimension, or one without entries, gives an empty list.
		return properties;
	}
}
