package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集成方案的预置维度映射数据
 */
public class MappingService {

	/**
	 * Package-visible so that SystemSide writes the same entity this class reads.
	 */
	static final String BASE_ENTITY_LIST = "bcm_isbaseentlist";
	private static final String DIM_MAPPING = "bcm_isdimmapping";

	private final DynamicObject scheme;
	private final boolean replace;

	/**
	 * @param replace whether the scheme's existing dimension mapping is dropped before the preset one is inserted
	 */
	public MappingService(DynamicObject scheme, boolean replace) {
		this.scheme = scheme;
		this.replace = replace;
	}

	/**
	 * Inserts the scheme's dimension mapping: one row per target dimension of its base entity list, fed by the
	 * source dimension of the same number where there is one.
	 */
	public void insertDimPreData() {
		QFilter ofScheme = new QFilter("scheme", "=", scheme.getPkValue());
		// Without replace, the scheme's existing mapping rows are kept.
		if (replace) {
			DeleteServiceHelper.delete(DIM_MAPPING, ofScheme.toArray());
		}
		// Ordered by id, which fixes the order of the mapping rows.
		DynamicObject[] dims = BusinessDataServiceHelper.load(BASE_ENTITY_LIST, "id,number,issource", ofScheme.toArray(), "id");
		Map<String, DynamicObject> sources = new HashMap<>();
		for (DynamicObject dim : dims) {
			if (dim.getBoolean("issource")) {
				// Keyed by number. If two source dimensions share a number, the later one by id
				// wins.
				sources.put(dim.getString("number"), dim);
			}
		}
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(DIM_MAPPING);
		mapping.set("scheme", scheme.getPkValue());
		DynamicObjectCollection rows = mapping.getDynamicObjectCollection("entryentity");
		for (DynamicObject dim : dims) {
			if (!dim.getBoolean("issource")) {
				DynamicObject row = rows.addNew();
				row.set("tagdim", dim);
				// A target dimension with no source of the same number gets a null srcdim.
				row.set("srcdim", sources.get(dim.getString("number")));
			}
		}
		// With no target dimensions, no mapping header is saved at all.
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(new DynamicObject[] { mapping });
		}
	}
}
