/*
 * Exercises the task-config edit form's save operation. Adding a child task derives its
 * longnumber, clears the parent's leaf flag, and writes template, predecessor and status-record
 * rows. Editing a task so its predecessors form a circle is refused and writes no predecessor
 * rows. The same form object is reused, first in add mode and then in edit mode.
 */
package kd.fi.bcm.opplugin.task;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TaskConfigSaveOpTest {

	/**
	 * Counts stored rows of the entity whose field equals the value.
	 */
	private static int count(String entity, String field, Object value) {
		return QueryServiceHelper.query(entity, "id", new QFilter[] { new QFilter(field, "=", value) }).size();
	}

	@Test
	void addsTaskWithTemplatesAndPredecessorAndRefusesCircle() {
		Object model = stored("bcm_model", "number", "TaskConfigTestModel").getPkValue();
		Object catalog = stored("bcm_taskcatalog", "number", "TCF1", "name", "Close", "model", model).getPkValue();
		// The root starts as a leaf so the add can be seen turning that flag off.
		DynamicObject root = stored("bcm_taskconfig", "number", "root", "name", "Close", "longnumber", "root",
				"isleaf", true, "taskcatalog", catalog, "tasktype", 0, "model", model);
		DynamicObject first = stored("bcm_taskconfig", "number", "A", "name", "Balances", "parent", root,
				"longnumber", "root.A", "taskcatalog", catalog, "tasktype", 3, "model", model,
				"starttime", "2024-03-01", "endtime", "2024-03-05");
		// The catalog's parameter sets the period member M_M03.
		stored("bcm_taskparam", "taskcatalog", catalog, "model", model,
				"period", stored("bcm_periodmembertree", "number", "M_M03", "model", model));

		// baritemaddsub makes this an add under parent root. The longnumber given is the parent's,
		// and the new task's is derived from it.
		DynamicObject form = row("bcm_taskconfigedit", null, "savetype", "baritemaddsub", "number", "B", "name", "Reports",
				"tasktype", 3, "taskcatalog", catalog, "model", String.valueOf(model), "level", 1, "isleaf", 1, "parent", root,
				"longnumber", "root", "starttime", "2024-03-06", "endtime", "2024-03-10", "planusetime", 4,
				"radiogroupfield", 2, "integerfield", 2);
		for (String template : new String[] { "BS", "PL" }) {
			form.getDynamicObjectCollection("reporttemplates").addNew().set("template",
					stored("bcm_templateentity", "number", template, "model", model));
		}
		form.getDynamicObjectCollection("pretasks").addNew().set("pretask", first);
		OperationResult added = OperationHost.execute("bcm_taskconfigedit", "save", new DynamicObject[] { form }, Map.of());
		assertTrue(added.isSuccess());
		Object id = added.getSuccessPkIds().get(0);
		DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "bcm_taskconfig");
		// The derived longnumber is the parent's longnumber joined to the new number B.
		assertEquals("root.B", task.getString("longnumber"));
		// The expected warning start is 2024-03-09, the day before the form's 2024-03-10 end time.
		assertEquals("2024-03-09", String.format("%tF", task.getDate("warningbegintime")));
		assertFalse(BusinessDataServiceHelper.loadSingle(root.getPkValue(), "bcm_taskconfig").getBoolean("isleaf"));
		assertEquals(2, count("bcm_tasktem", "taskconfig", id));
		assertEquals(1, count("bcm_taskforpre", "taskconfig", id));
		// Two status records are expected, matching the two report templates.
		assertEquals(2, count("bcm_taskstatusrecord", "taskconfig", id));

		// Edit mode targets task A through tablefkid. Setting B as A's predecessor, while A is
		// already B's predecessor, closes a circle.
		form.set("savetype", "edit");
		form.set("tablefkid", String.valueOf(first.getPkValue()));
		form.set("number", "A");
		form.set("name", "Balances");
		form.getDynamicObjectCollection("pretasks").get(0).set("pretask", id);
		OperationResult circle = OperationHost.execute("bcm_taskconfigedit", "save", new DynamicObject[] { form }, Map.of());
		assertEquals("不可循环前置，请修改当前任务的前置任务后重试。", circle.getAllErrorInfo().get(0).getMessage());
		// The refused edit stores no predecessor row for A.
		assertEquals(0, count("bcm_taskforpre", "taskconfig", first.getPkValue()));
	}
}
