/*
 * Marks reports complete. Before the transaction, it collects the ids of the selected reports and
 * looks up their templates. It then runs the formula built from the datafrom field of each
 * bcm_intergration_entity row tied to those templates. Inside the transaction, it sets the status
 * of the collected ids to COMPLETE. The successIds field carries the ids from the first hook to
 * the second, so the platform's call order matters.
 */
package kd.fi.bcm.opplugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.business.model.formula.CreateFormulaFactory;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class AutoCompleteOp extends AbstractOperationServicePlugIn {

	/**
	 * Filled in beforeExecuteOperationTransaction and read in beginOperationTransaction; it stays
	 * null when no data entities are passed.
	 */
	private List<Object> successIds;

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject dys[] = e.getDataEntities();
		if (dys != null && dys.length > 0) {

			this.successIds = new ArrayList<Object>(dys.length);

			for (DynamicObject dy : dys) {
				this.successIds.add(dy.getLong("id"));
			}

			// Template ids are queried against the entity type of the first row only, so all
			// selected rows are treated as that one type.
			List<Long> templateIds = QueryServiceHelper.query(dys[0].getDataEntityType().getName(), "template.id", new QFBuilder("id", "in", successIds).toArray()).stream().map(dyn -> dyn.getLong("template.id")).collect(Collectors.toList());

			QFilter  filter = new QFilter("template", "in", templateIds);
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_intergration_entity", "datafrom", new QFilter[] { filter });
			if (dcs != null && dcs.size() > 0) {
				for (DynamicObject dy : dcs) {
					FormulaModel formulaModel = CreateFormulaFactory.getFormula(dy.getString("datafrom"));
					formulaModel.excute(null);
				}
			}
		}
	}

	/*
	 * 修改报表状态为完成
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMPLETE, successIds.toArray());
	}

}
