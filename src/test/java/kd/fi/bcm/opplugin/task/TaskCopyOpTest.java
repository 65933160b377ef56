/*
 * Exercises the task-catalog copy operation, which creates a catalog for the period after the one
 * in the source's parameter. The copy carries the parameter, tree, template status records and
 * user distribution. The new catalog gets the next free number in the model. Its name joins the
 * year, period, scenario and currency names with the source description. A catalog whose copyfrom
 * points elsewhere is skipped, as is one with no parameter or no next period.
 */
package kd.fi.bcm.opplugin.task;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskCopyOpTest {

	@Test
	void copiesCatalogToNextPeriodButNotACopy() {
		Object model = stored("bcm_model", "number", "TaskCopyTestModel").getPkValue();
		DynamicObject year = stored("bcm_fymembertree", "number", "FY2024", "name", "2024", "model", model, "isleaf", true);
		DynamicObject nextYear = stored("bcm_fymembertree", "number", "FY2025", "name", "2025", "model", model, "isleaf", true);
		DynamicObject january = stored("bcm_periodmembertree", "number", "M_M01", "name", "Jan", "model", model, "isleaf", true);
		DynamicObject december = stored("bcm_periodmembertree", "number", "M_M12", "name", "Dec", "model", model, "isleaf", true);
		DynamicObject source = stored("bcm_taskcatalog", "number", "007", "name", "Close", "describe", " close", "model", model);
		// The source's copyfrom names itself, unlike copy whose copyfrom names the source. The key
		// exists only after the first store, hence the second save.
		source.set("copyfrom", source.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { source });
		DynamicObject copy = stored("bcm_taskcatalog", "number", "007copy", "name", "Old", "model", model,
				"copyfrom", source.getPkValue());
		// The source parameter sits in December FY2024, so its next period is January FY2025.
		stored("bcm_taskparam", "taskcatalog", source, "model", model, "year", year, "period", december,
				"scenario", stored("bcm_scenemembertree", "name", "Actual", "model", model),
				"currency", stored("bcm_currencymembertree", "name", "CNY", "model", model));
		DynamicObject root = stored("bcm_taskconfig", "number", "root", "name", "Close", "longnumber", "root",
				"taskcatalog", source, "tasktype", 0, "model", model);
		stored("bcm_taskconfig", "number", "rootparam", "name", "Dec", "longnumber", "root.rootparam", "parent", root,
				"taskcatalog", source, "tasktype", 1, "model", model);
		DynamicObject report = stored("bcm_taskconfig", "number", "BS", "name", "Balances", "longnumber", "root.BS",
				"parent", root, "taskcatalog", source, "tasktype", 3, "model", model);
		stored("bcm_tasktem", "taskconfig", report, "template", stored("bcm_templateentity", "number", "BS", "model", model),
				"kseq", 0);
		DynamicObject users = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
		users.set("taskcatalog", source);
		users.getDynamicObjectCollection("userdisentry").addNew().set("user", stored("bos_user", "number", "copier"));
		SaveServiceHelper.save(new DynamicObject[] { users });

		// Copying only the copy succeeds but creates nothing, which the catalog count of 3 below
		// confirms.
		assertTrue(OperationHost.execute("bcm_taskcatalog", "copy", new DynamicObject[] { copy }, Map.of()).isSuccess());
		assertTrue(OperationHost.execute("bcm_taskcatalog", "copy", new DynamicObject[] { copy, source }, Map.of()).isSuccess());
		// The new catalog takes number 008 after the existing 007.
		DynamicObject made = QueryServiceHelper.queryOne("bcm_taskcatalog", "id,name", new QFilter[] {
				new QFilter("number", "=", "008"), new QFilter("model", "=", model) });
		// 2025 + Jan + Actual + CNY + " close", where the description's own leading space
		// separates it.
		assertEquals("2025JanActualCNY close", made.getString("name"));
		assertEquals(3, QueryServiceHelper.query("bcm_taskcatalog", "id", new QFilter[] { new QFilter("model", "=", model) }).size());
		DynamicObject param = QueryServiceHelper.queryOne("bcm_taskparam", "year,period",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")) });
		assertEquals(nextYear.getPkValue(), param.get("year"));
		assertEquals(january.getPkValue(), param.get("period"));
		DynamicObject node = QueryServiceHelper.queryOne("bcm_taskconfig", "name,parent.taskcatalog",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")), new QFilter("number", "=", "rootparam") });
		// rootparam is renamed to the new parameter text without the description, and its parent
		// is the new catalog's root.
		assertEquals("2025JanActualCNY", node.getString("name"));
		assertEquals(made.get("id"), node.get("parent.taskcatalog"));
		DynamicObject record = QueryServiceHelper.queryOne("bcm_taskstatusrecord", "period,template.number",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")) });
		// The copied status record is for January and keeps the BS template of the report task.
		assertEquals(january.getPkValue(), record.get("period"));
		assertEquals("BS", record.getString("template.number"));
		assertEquals(1, QueryServiceHelper.query("bcm_userdistribute", "userdisentry.user",
				new QFilter[] { new QFilter("taskcatalog", "=", made.get("id")) }).size());
	}

	@Test
	void copiesEachCatalogOfABatchWithOnlyItsOwnParts() {
		Object model = stored("bcm_model", "number", "TaskCopyBatchModel").getPkValue();
		DynamicObject year = stored("bcm_fymembertree", "number", "FY2024", "name", "2024", "model", model, "isleaf", true);
		DynamicObject[] periods = { stored("bcm_periodmembertree", "number", "M_M01", "name", "Jan", "model", model, "isleaf", true),
				stored("bcm_periodmembertree", "number", "M_M02", "name", "Feb", "model", model, "isleaf", true) };
		// 0: parameter only; 1: parameter, explanation, config and users; 2: nothing; 3: parameter without next period
		DynamicObject[] sources = new DynamicObject[4];
		for (int i = 0; i < 4; i++) {
			// Numbers 000 to 003 and an empty description, so copy names are just the parameter
			// names.
			sources[i] = stored("bcm_taskcatalog", "number", "00" + i, "name", "S" + i, "describe", "", "model", model);
			sources[i].set("copyfrom", sources[i].getPkValue());
			if (i != 2) {
				// periods[i / 3] gives January for sources 0 and 1 and February for source 3.
				// February is the last period stored, so source 3 has no next period and is not
				// copied.
				stored("bcm_taskparam", "taskcatalog", sources[i], "model", model, "year", year, "period", periods[i / 3],
						"scenario", stored("bcm_scenemembertree", "name", "A", "model", model),
						"currency", stored("bcm_currencymembertree", "name", "C", "model", model));
			}
		}
		// Persists each source's self-referencing copyfrom set above.
		SaveServiceHelper.save(sources);
		stored("bcm_taskexplain", "text", "Why", "taskcatalog", sources[1]);
		stored("bcm_taskconfig", "number", "root", "name", "S1", "longnumber", "root", "taskcatalog", sources[1], "model", model);
		DynamicObject users = row("bcm_userdistribute", null, "taskcatalog", sources[1]);
		row(users, "userdisentry", "user", stored("bos_user", "number", "batch"));
		SaveServiceHelper.save(new DynamicObject[] { users });

		assertTrue(OperationHost.execute("bcm_taskcatalog", "copy", sources, Map.of()).isSuccess());
		int[] parts = new int[4];
		Set<String> numbers = new HashSet<>();
		// Copies are found by name, since next after January FY2024 is February FY2024.
		for (DynamicObject made : QueryServiceHelper.query("bcm_taskcatalog", "id,number,copyfrom", new QFilter[] {
				new QFilter("model", "=", model), new QFilter("name", "like", "2024Feb%") })) {
			// Any copy not from source 0 must come from source 1, the only other source with a
			// next period.
			int i = made.getLong("copyfrom") == sources[0].getLong("id") ? 0 : 1;
			numbers.add(made.getString("number"));
			QFilter[] own = { new QFilter("taskcatalog", "=", made.get("id")) };
			// Packs the part counts as decimal digits: thousands for parameters, hundreds for
			// explanations, tens for configs, units for user distributions.
			parts[i] = 1000 * QueryServiceHelper.query("bcm_taskparam", "id", own).size()
					+ 100 * QueryServiceHelper.query("bcm_taskexplain", "id", own).size()
					+ 10 * QueryServiceHelper.query("bcm_taskconfig", "id", own).size()
					+ QueryServiceHelper.query("bcm_userdistribute", "id", own).size();
		}
		// Source 0's copy holds just its parameter (1000), and source 1's holds one of each part
		// (1111). Slots 2 and 3 stay 0 because no copies exist for them.
		assertEquals("[1000, 1111, 0, 0]", java.util.Arrays.toString(parts));
		// The two new numbers follow the highest existing one, 003.
		assertEquals(Set.of("004", "005"), numbers);
		// Four sources plus two copies.
		assertEquals(6, QueryServiceHelper.query("bcm_taskcatalog", "id", new QFilter[] { new QFilter("model", "=", model) }).size());
	}
}
