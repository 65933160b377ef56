/*
 * Exercises the task-parameter save operation: saving a catalog's parameter rebuilds the status
 * records of its report-type tasks. Each record carries the task, its template and the parameter's
 * period. Both tasks have a template, so the single record shows that only tasktype 3 counts.
 */
package kd.fi.bcm.opplugin.task;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TaskParamSaveOpTest {

	@Test
	void refreshesStatusRecordsOfReportTasks() {
		Object model = stored("bcm_model", "number", "TaskParamTestModel").getPkValue();
		Object catalog = stored("bcm_taskcatalog", "number", "TCP1", "name", "Close", "model", model).getPkValue();
		// tasktype 3 is the task expected to get a record; tasktype 5 has the same template but
		// must not.
		DynamicObject report = stored("bcm_taskconfig", "number", "R", "name", "Report", "taskcatalog", catalog,
				"tasktype", 3, "model", model, "starttime", "2024-04-01", "endtime", "2024-04-05");
		DynamicObject other = stored("bcm_taskconfig", "number", "O", "name", "Other", "taskcatalog", catalog,
				"tasktype", 5, "model", model);
		Object template = stored("bcm_templateentity", "number", "BS", "model", model).getPkValue();
		stored("bcm_tasktem", "taskconfig", report, "template", template);
		stored("bcm_tasktem", "taskconfig", other, "template", template);
		DynamicObject april = stored("bcm_periodmembertree", "number", "M_M04", "model", model);

		// A new parameter for the catalog whose period member is M_M04.
		DynamicObject param = row("bcm_taskparam", null, "taskcatalog", catalog, "model", model, "period", april);
		assertTrue(OperationHost.execute("bcm_taskparam", "save", new DynamicObject[] { param }, Map.of()).isSuccess());

		// The records are read by catalog, so any record for the other task would also be counted
		// here.
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskstatusrecord",
				"taskconfig,template,period,endtime", new QFilter[] { new QFilter("taskcatalog", "=", catalog) });
		assertEquals(1, records.size());
		assertEquals(report.getPkValue(), records.get(0).get("taskconfig"));
		assertEquals(template, records.get(0).get("template"));
		assertEquals(april.getPkValue(), records.get(0).get("period"));
	}
}
