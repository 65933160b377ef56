/*
 * Exercises the task-catalog save operation, which builds and then keeps in step a tree of
 * task-config nodes for each catalog. It also refuses duplicate numbers or names in a model and
 * names that clash with the catalog's nodes. nodes() prints the stored tree so each step can be
 * compared as one string.
 */
package kd.fi.bcm.opplugin.task;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TaskCatalogSaveOpTest {

	private static OperationResult save(DynamicObject catalog) {
		return OperationHost.execute("bcm_taskcatalog", "save", new DynamicObject[] { catalog }, Map.of());
	}

	/**
	 * Lists the catalog's config rows ordered by tasktype as space-separated "number:name" pairs,
	 * trimmed at the end.
	 */
	private static String nodes(Object catalogId) {
		StringBuilder text = new StringBuilder();
		for (DynamicObject row : QueryServiceHelper.query("bcm_taskconfig", "number,name,tasktype",
				new QFilter[] { new QFilter("taskcatalog", "=", catalogId) }, "tasktype")) {
			text.append(row.getString("number")).append(':').append(row.getString("name")).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	void buildsAndSyncsTaskTreeAndRefusesRepeats() {
		DynamicObject model = stored("bcm_model", "number", "TaskCatalogTestModel");
		// With issystaskexplain on, the first save also creates the rootdiscribe node.
		DynamicObject catalog = row("bcm_taskcatalog", null, "number", "TCT1", "name", "Monthly close", "model",
				model.getPkValue(), "issystaskexplain", true);
		OperationResult created = save(catalog);
		assertTrue(created.isSuccess());
		assertEquals(1, created.getSuccessPkIds().size());
		Object id = catalog.getPkValue();
		// The root takes the catalog name, and rootparam and rootdiscribe get fixed names.
		assertEquals("root:Monthly close rootparam:请点击配置任务参数。 rootdiscribe:任务说明", nodes(id));

		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "bcm_taskcatalog");
		stored.set("name", "Month end");
		// Renaming the catalog renames root, and switching the flag off removes rootdiscribe.
		stored.set("issystaskexplain", false);
		assertTrue(save(stored).isSuccess());
		assertEquals("root:Month end rootparam:请点击配置任务参数。", nodes(id));

		DynamicObject repeated = row("bcm_taskcatalog", null, "number", "TCT1", "name", "Month end", "model", model.getPkValue());
		// A new catalog with the same number and name in the model gets both complaints in one
		// message.
		assertEquals("编码重复。名称重复。", save(repeated).getAllErrorInfo().get(0).getMessage());
		stored.set("name", "请点击配置任务参数。");
		// A catalog name equal to a node's name, here rootparam's, is refused.
		assertEquals("与任务中的名称重复。", save(stored).getAllErrorInfo().get(0).getMessage());
		// The refused saves leave the tree as it was after the last successful save.
		assertEquals("root:Month end rootparam:请点击配置任务参数。", nodes(id));
	}
}
