/*
 * Submits reports. Before the transaction, it records the id of every selected entity. Inside the
 * transaction, it sets those reports' status to COMMIT through ReportServiceHelper.
 */
package kd.fi.bcm.opplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

public class AutoReportOp extends AbstractOperationServicePlugIn {

	private List<Object> successIds;

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject dys[] = e.getDataEntities();
		// Sized to the entity count and read back in beginOperationTransaction, which the platform
		// runs after this hook.
		this.successIds = new ArrayList<Object>(dys.length);
		for (DynamicObject dy : dys) {
			this.successIds.add(dy.getLong("id"));
		}
	}

	/*
	 * 提交后修改报表状态
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, successIds.toArray());
	}

}
