// Stand-in of the kd.bos platform API: entity metadata.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}
}
