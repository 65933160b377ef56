/*
 * Updates the status code of bcm_reportentity rows by id, loading only the status field and saving
 * all loaded rows in one call.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 报表（bcm_reportentity）
 */
public class ReportServiceHelper {

	/**
	 * Sets the status of the given reports to the status code.
	 */
	public static void updateReportStatus(ReportStatusEnum status, Object[] reportIds) {
		// Null or empty input returns before any query.
		if (reportIds == null || reportIds.length == 0) {
			return;
		}
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "reportstatus",
				new QFilter("id", "in", reportIds).toArray());
		// Ids that match no report are simply absent from the loaded array.
		for (DynamicObject report : reports) {
			report.set("reportstatus", status.getValue());
		}
		SaveServiceHelper.save(reports);
	}
}
