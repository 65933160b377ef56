/*
 * Rebuilds the task status records of the given task configurations. Both public overloads reduce
 * their input to an id array; refresh deletes all records of those ids, then queries the tasks of
 * type REPORT or 5, takes the latest parameter row of each task's catalog and writes one record
 * per template of the task. Records of an id whose task has another type, or whose catalog has no
 * parameters, stay deleted.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/**
 * 我的任务状态记录（bcm_taskstatusrecord）：任务类型 3、5 的任务，每个报表模板一行，期间取任务目录最新的任务参数
 */
public class MyTaskStatusHelper {

	private static final String RECORD = "bcm_taskstatusrecord";

	/**
	 * 按任务配置（bcm_taskconfig）重建任务状态记录
	 */
	public static void refreshTaskStatusRecord(DynamicObject[] taskConfigs) {
		refresh(Arrays.stream(taskConfigs).map(DynamicObject::getPkValue).toArray());
	}

	/**
	 * 同上，行只带 id
	 */
	public static void refreshTaskStatusRecord(DynamicObjectCollection taskConfigRows) {
		refresh(taskConfigRows.stream().map(row -> row.get("id")).toArray());
	}

	private static void refresh(Object[] taskIds) {
		// Deletion covers every given id, before the task type filter applies.
		DeleteServiceHelper.delete(RECORD, new QFilter[] {new QFilter("taskconfig", "in", taskIds)});
		List<DynamicObject> records = new ArrayList<>();
		// Caches each catalog's parameter load, so two tasks of one catalog cost one bcm_taskparam
		// query.
		Map<Long, DynamicObject[]> paramsOfCatalog = new HashMap<>();
		for (DynamicObject task : QueryServiceHelper.query("bcm_taskconfig", "id,taskcatalog,model,starttime,endtime",
				new QFilter[] {new QFilter("id", "in", taskIds), new QFilter("tasktype", "in", new int[] {TaskTypeEnum.REPORT.getValue(), 5})})) {
			// Sorted by year number, then period number, descending, with a limit of 1, so the
			// array holds at most the latest parameter row.
			DynamicObject[] params = paramsOfCatalog.computeIfAbsent(task.getLong("taskcatalog"),
					catalog -> BusinessDataServiceHelper.load("bcm_taskparam", "year,period,scenario,currency",
							new QFilter[] {new QFilter("taskcatalog", "=", catalog)}, "year.number desc,period.number desc", 1));
			if (params.length == 0) {
				continue;
			}
			// kseq order makes the records follow the task's template order; a task without
			// templates adds none.
			for (DynamicObject tem : QueryServiceHelper.query("bcm_tasktem", "template",
					new QFilter[] {new QFilter("taskconfig", "=", task.getLong("id"))}, "kseq")) {
				DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
				record.set("taskconfig", task.get("id"));
				record.set("taskcatalog", task.get("taskcatalog"));
				record.set("model", task.get("model"));
				record.set("template", tem.get("template"));
				record.set("starttime", task.get("starttime"));
				record.set("endtime", task.get("endtime"));
				for (String field : new String[] {"year", "period", "scenario", "currency"}) {
					record.set(field, params[0].get(field));
				}
				records.add(record);
			}
		}
		// All records are saved in one call at the end.
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
	}
}
