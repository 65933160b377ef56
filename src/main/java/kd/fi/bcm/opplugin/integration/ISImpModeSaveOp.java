/*
 * Saves an integration import mode in two steps. Before the transaction it stamps the audit fields
 * and writes an operation log, or cancels a new record whose number already exists in the model.
 * Inside the transaction it writes a new mode's key onto its scheme row. Both steps read only the
 * first data entity and use its from-database flag to tell an edit from a create.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * 集成导入模式保存插件
 */
public class ISImpModeSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * The model comes from the linked scheme when there is one, otherwise from the mode's own
	 * model field. Without a scheme, the scheme number, name and mode in the log text are
	 * formatted as "null".
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject integrateImpMode = e.getDataEntities()[0];
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
        DynamicObject  integrationscheme = integrateImpMode.getDynamicObject("scheme");
        Long modelId = null;
        String schemeNumber = null;
		String schemeName = null;
		String importmode = null;
        if(integrationscheme == null) {
        	modelId = integrateImpMode.getDynamicObject("model").getLong("id");
        }else {
        	modelId = integrationscheme.getLong("model.id");
        	schemeNumber = integrationscheme.getString("number");
			schemeName = integrationscheme.getString("name");
			importmode = integrateImpMode.getString("importmode");
        }
		// A record loaded from the database counts as an edit. Only the modifier and modify date
		// are set, and no duplicate-number check runs.
		boolean isFromDb = integrateImpMode.getDataEntityState().getFromDatabase();
		if(isFromDb) {
			integrateImpMode.set("modifier", userId);
			integrateImpMode.set("modifydate", now);
			String opName = ResManager.loadKDString("修改集成模式",
					"ISImpModeSaveOp_0", "fi-bcm-opplugin");
			String opDescription = String.format(ResManager.loadKDString("方案%1$s %2$s，修改集成模式为“%3$s”。",
					"ISImpModeSaveOp_1", "fi-bcm-opplugin"),schemeNumber,schemeName,ISImpModeEnum.getNameByCode(importmode));
			OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
		}else {
			// For a new record the number must be unique within the model. A match cancels the
			// operation before any audit field is set or any log is written.
			String number = integrateImpMode.getString("number");
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("number", "=", number);
			DynamicObject[] modeList = BusinessDataServiceHelper.load("bcm_isimportmode", "id", new QFilter[] { qf });
			if (modeList != null && modeList.length > 0) {
				getOperationResult().setMessage(ResManager.loadKDString("编码重复。","AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin"));
				e.setCancel(true);
				return;
			}
			integrateImpMode.set("creator", userId);
			integrateImpMode.set("modifier", userId);
			integrateImpMode.set("createdate", now);
			integrateImpMode.set("modifydate", now);
			String opName = ResManager.loadKDString("新增集成模式",
					"ISImpModeSaveOp_2", "fi-bcm-opplugin");
			String opDescription = String.format(ResManager.loadKDString("方案%1$s %2$s，新增集成模式为“%3$s”。",
					"ISImpModeSaveOp_3", "fi-bcm-opplugin"),schemeNumber,schemeName,ISImpModeEnum.getNameByCode(importmode));
			OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
		}
	}
	/**
	 * Runs inside the transaction after the before-step has passed. Only for a new mode, a direct
	 * SQL update stores the mode's primary key in the scheme's import-mode column, so the scheme
	 * refers to this mode.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject integrateImpMode = e.getDataEntities()[0];
		boolean fromDatabase = integrateImpMode.getDataEntityState().getFromDatabase();
		if(!fromDatabase) {
			Object pkValue = integrateImpMode.getPkValue();
			Object schemeId = integrateImpMode.get("scheme.id");
			// With no linked scheme the id parameter is null, and "fid = null" matches no row, so
			// nothing is updated.
			String sql = "update t_bcm_isscheme set fimportmodeid = ? where fid = ?";
			DB.execute(BCMConstant.DBROUTE,sql, new Object[] { pkValue, schemeId });
		}
	}
}
