package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度成员结构变更时间：bcm_dimchangerecord 每个体系、维度、合并方案（非组织维度为 0）一行
 */
public class DimMemberSortUtil {

	private static final String RECORD_ENTITY = "bcm_dimchangerecord";

	/**
	 * Stamps now into the given time field of the dimension's change record, creating the record when
	 * there is none.
	 */
	public static void upadteDimChangeTime(long modelId, long cslSchemeId, long dimId, String field) {
		// Model, dimension and consolidation scheme pick the one row; non-organisation dimensions
		// pass 0 as the scheme.
		QFilter[] filters = new QFilter("model", "=", modelId).and("dimension", "=", dimId)
				.and("cslscheme", "=", cslSchemeId).toArray();
		// Only the given field is loaded; a new record also gets its three key fields.
		DynamicObject record = BusinessDataServiceHelper.loadSingle(RECORD_ENTITY, field, filters);
		if (record == null) {
			record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
			record.set("model", modelId);
			record.set("dimension", dimId);
			record.set("cslscheme", cslSchemeId);
		}
		// The time comes from the application server's clock.
		record.set(field, new Date());
		SaveServiceHelper.save(new DynamicObject[] {record});
	}
}
