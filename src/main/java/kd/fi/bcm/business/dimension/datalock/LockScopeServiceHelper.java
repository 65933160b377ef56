/*
 * Adds newly created orgs to each data lock scope of the model that already holds their parent,
 * saving all new scope rows in one call.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据锁定范围（bcm_datalockscope：体系、范围编码、组织编码）
 */
public class LockScopeServiceHelper {

	/**
	 * 新增组织成员加入锁定范围：键为父节点编码，值为新增的下级编码；下级加入父节点所在的每个锁定范围
	 */
	public static void addOrgToLockScope(long modelId, Map<String, Set<String>> parentNumberToChildNumbers) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : parentNumberToChildNumbers.entrySet()) {
			// A scope holds the parent when one of its rows has that org number; the query runs
			// once per parent.
			for (DynamicObject scope : QueryServiceHelper.query("bcm_datalockscope", "number",
					new QFilter("model", "=", modelId).and("org", "=", e.getKey()).toArray())) {
				for (String child : e.getValue()) {
					QFilter f = new QFilter("model", "=", modelId).and("number", "=", scope.getString("number"))
							.and("org", "=", child);
					// Skips a child whose row already exists in that scope; only stored rows are
					// checked.
					if (!QueryServiceHelper.exists("bcm_datalockscope", f.toArray())) {
						DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_datalockscope");
						row.set("model", modelId);
						row.set("number", scope.getString("number"));
						row.set("org", child);
						rows.add(row);
					}
				}
			}
		}
		// Nothing is saved when no new row was built.
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}
}
