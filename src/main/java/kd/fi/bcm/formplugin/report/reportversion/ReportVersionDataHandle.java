package kd.fi.bcm.formplugin.report.reportversion;

/**
 * 报表版本数据
 */
public class ReportVersionDataHandle {

	/**
	 * Deletes the stored report version of the org, scene, year, period, currency, template number and
	 * version number.
	 */
	public static void deleteRptReportVersion(long orgId, long sceneId, long yearId, long periodId, long currencyId,
			String templateNumber, String versionNumber) {
		throw new UnsupportedOperationException("ReportVersionDataHandle.deleteRptReportVersion: implemented with its job");
	}
}
