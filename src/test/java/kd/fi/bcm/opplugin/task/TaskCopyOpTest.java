package kd.fi.bcm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskCopyOpTest {

	private static DynamicObject store(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	@Test
	void copiesCatalogToNextPeriodButNotACopy() {
		Object model = store("bcm_model", "number", "TaskCopyTestModel").getPkValue();
		DynamicObject year = store("bcm_fymembertree", "number", "FY2024", "name", "2024", "model", model, "isleaf", true);
		DynamicObject nextYear = store("bcm_fymembertree", "number", "FY2025", "name", "2025", "model", model, "isleaf", true);
		DynamicObject january = store("bcm_periodmembertree", "number", "M_M01", "name", "Jan", "model", model, "isleaf", true);
		DynamicObject december = store("bcm_periodmembertree", "number", "M_M12", "name", "Dec", "model", model, "isleaf", true);
		DynamicObject source = store("bcm_taskcatalog", "number", "007", "name", "Close", "describe", " close", "model", model);
		source.set("copyfrom", source.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { source });
		DynamicObject copy = store("bcm_taskcatalog", "number", "007copy", "name", "Old", "model", model,
				"copyfrom", source.getPkValue());
		store("bcm_taskparam", "taskcatalog", source, "model", model, "year", year, "period", december,
				"scenario", store("bcm_scenemembertree", "name", "Actual", "model", model),
				"currency", store("bcm_currencymembertree", "name", "CNY", "model", model));
		DynamicObject root = store("bcm_taskconfig", "number", "root", "name", "Close", "longnumber", "root",
				"taskcatalog", source, "tasktype", 0, "model", model);
		store("bcm_taskconfig", "number", "rootparam", "name", "Dec", "longnumber", "root.rootparam", "parent", root,
				"taskcatalog", source, "tasktype", 1, "model", model);
		DynamicObject users = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
		users.set("taskcatalog", source);
		users.getDynamicObjectCollection("userdisentry").addNew().set("user", store("bos_user", "number", "copier"));
		SaveServiceHelper.save(new DynamicObject[] { users });

		assertTrue(OperationHost.execute("bcm_taskcatalog", "copy", new DynamicObject[] { copy, source }, Map.of()).isSuccess());
		DynamicObject made = QueryServiceHelper.queryOne("bcm_taskcatalog", "id,name", new QFilter[] {
				new QFilter("number", "=", "008"), new QFilter("model", "=", model) });
		assertEquals("2025JanActualCNY close", made.getString("name"));
		assertEquals(3, QueryServiceHelper.query("bcm_taskcatalog", "id", new QFilter[] { new QFilter("model", "=", model) }).size());
		DynamicObject param = QueryServiceHelper.queryOne("bcm_taskparam", "year,period",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")) });
		assertEquals(nextYear.getPkValue(), param.get("year"));
		assertEquals(january.getPkValue(), param.get("period"));
		DynamicObject node = QueryServiceHelper.queryOne("bcm_taskconfig", "name,parent.taskcatalog",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")), new QFilter("number", "=", "rootparam") });
		assertEquals("2025JanActualCNY", node.getString("name"));
		assertEquals(made.get("id"), node.get("parent.taskcatalog"));
		assertEquals(1, QueryServiceHelper.query("bcm_userdistribute", "userdisentry.user",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")) }).size());
	}
}
