/*
 * Deletes stored report-version data inside the operation transaction, using only the first data
 * entity. It reads the template, currency, year, period, organization, scene, model and version
 * number from that entity. It then resolves which currency the data is viewed in, fetches the
 * template number, and passes everything to ReportVersionDataHandle.deleteRptReportVersion.
 */
package kd.fi.bcm.opplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;

public class ReportVersionOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject dataEntities[] = e.getDataEntities();

		DynamicObject rptVerDy = dataEntities[0];
		if (rptVerDy != null) {
			long tmpid = rptVerDy.getLong("templateid.id");
			long cyId = rptVerDy.getLong("currencyid.id");
			long yearId = rptVerDy.getLong("yearid.id");
			long periodId = rptVerDy.getLong("periodid.id");
			long reportOrgId = rptVerDy.getLong("entityid.id");
			long sceneId = rptVerDy.getLong("sceneid.id");
			long modelid = rptVerDy.getLong("modelid.id");
			String versionnumber = rptVerDy.getString("versionnumber");

			// 币别为DC或EC时取组织的币别，否则取录入币别
			DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(reportOrgId, yearId, periodId);
			// The currency member is resolved within the model's number so that its number can be
			// compared against DC and EC.
			IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelid),
					cyId);
			String cyNumber = cyNode.getNumber();
			long viewCyId;
			if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
				viewCyId = cy.getLong("id");
			} else {
				viewCyId = cyId;
			}

			// Only the template number is passed on, so the deletion is keyed by template number
			// rather than by id.
			DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group",
					new QFilter[] { new QFilter("id", "=", tmpid) });
			ReportVersionDataHandle.deleteRptReportVersion(reportOrgId, sceneId, yearId, periodId, viewCyId,
					temp.getString("number"), versionnumber);
		}

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

	}

}
