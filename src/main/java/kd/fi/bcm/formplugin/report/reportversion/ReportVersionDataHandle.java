package kd.fi.bcm.formplugin.report.reportversion;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 报表版本数据（bcm_reportversiondata）
 */
public class ReportVersionDataHandle {

	/**
	 * Deletes the stored report version of the org, scene, year, period, currency, template number and
	 * version number.
	 */
	public static void deleteRptReportVersion(long orgId, long sceneId, long yearId, long periodId, long currencyId,
			String templateNumber, String versionNumber) {
		// All seven fields must match. A row for the same org and period with another currency,
		// template or version number is left in place.
		QFilter filter = new QFilter("entity", "=", orgId).and("scene", "=", sceneId).and("year", "=", yearId)
				.and("period", "=", periodId).and("currency", "=", currencyId)
				.and("templatenumber", "=", templateNumber).and("versionnumber", "=", versionNumber);
		DeleteServiceHelper.delete("bcm_reportversiondata", filter.toArray());
	}
}
