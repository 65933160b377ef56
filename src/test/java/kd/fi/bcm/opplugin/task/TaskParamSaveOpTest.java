package kd.fi.bcm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskParamSaveOpTest {

	private static DynamicObject store(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	@Test
	void refreshesStatusRecordsOfReportTasks() {
		Object model = store("bcm_model", "number", "TaskParamTestModel").getPkValue();
		Object catalog = store("bcm_taskcatalog", "number", "TCP1", "name", "Close", "model", model).getPkValue();
		DynamicObject report = store("bcm_taskconfig", "number", "R", "name", "Report", "taskcatalog", catalog,
				"tasktype", 3, "model", model, "starttime", "2024-04-01", "endtime", "2024-04-05");
		DynamicObject other = store("bcm_taskconfig", "number", "O", "name", "Other", "taskcatalog", catalog,
				"tasktype", 5, "model", model);
		Object template = store("bcm_templateentity", "number", "BS", "model", model).getPkValue();
		store("bcm_tasktem", "taskconfig", report, "template", template);
		store("bcm_tasktem", "taskconfig", other, "template", template);
		DynamicObject april = store("bcm_periodmembertree", "number", "M_M04", "model", model);

		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bcm_taskparam");
		param.set("taskcatalog", catalog);
		param.set("model", model);
		param.set("period", april);
		assertTrue(OperationHost.execute("bcm_taskparam", "save", new DynamicObject[] { param }, Map.of()).isSuccess());

		DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskstatusrecord",
				"taskconfig,template,period,endtime", new QFilter[] { new QFilter("taskcatalog", "=", catalog) });
		assertEquals(1, records.size());
		assertEquals(report.getPkValue(), records.get(0).get("taskconfig"));
		assertEquals(template, records.get(0).get("template"));
		assertEquals(april.getPkValue(), records.get(0).get("period"));
	}
}
