/*
 * Handles saving integration schemes. Inside the transaction it seeds extension dimension data for
 * new schemes that extend a model. After the transaction it prepares mapping data for plain
 * source-to-target schemes and records each scheme's permission class. ISSchemeSaveValidator is
 * registered as the save validator.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.ExtendDim4ISSchemeService;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 集成方案保存插件
 */
public class ISSchemeSaveOp  extends AbstractOperationServicePlugIn {
    /**
     * Records the failure before it is rethrown as a business exception.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISSchemeSaveOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Dimension data is inserted only when the scheme has an extends model, its id is not
		// stored yet, and no stored scheme uses the same extends table.
		for (DynamicObject schemeDy : e.getDataEntities()) {
			String tableName = schemeDy.getString("extendstable");
			// The table name is upper-cased with the English locale, so "abc" is compared as "ABC"
			// whatever the server locale.
			String realTableName = tableName.toUpperCase(Locale.ENGLISH);
			QFilter qf = new QFilter("extendstable", "=", realTableName);
			if(schemeDy.getDynamicObject("extendsmodel") != null 
					&& !QueryServiceHelper.exists("bcm_isscheme", schemeDy.get("id")) 
					&& !QueryServiceHelper.exists("bcm_isscheme", qf.toArray())) {
				ExtendDim4ISSchemeService extendService = new ExtendDim4ISSchemeService(schemeDy);
				extendService.insertDimPerData();
			}
		}

	}
	
	/**
	 * Mapping setup is skipped when base entity list rows already exist for the scheme, so a
	 * re-save does not insert them again. Schemes with an extends model are also skipped.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		try {
			for (DynamicObject d : dataEntities) {
				if (!QueryServiceHelper.exists("bcm_isbaseentlist"
						, QFilter.of("scheme = ?", d.getPkValue()).toArray())
						&& d.getDynamicObject("issrc") != null
						&& d.getDynamicObject("istarg") != null
						&& d.getDynamicObject("extendsmodel") == null) {
					// The source side and then the target side prepare their entity data, and the
					// mapping service then inserts the dimension pre-data.
					MappingContext context = new MappingContext(d);
					context.getSource().preOutEntityData(d);
					context.getTarget().preOutEntityData(d);
					MappingService service = new MappingService(d, true);
					service.insertDimPreData();
				}
				// The permission class is saved for every scheme, and is null when none is chosen.
				Long permClassId = d.getDynamicObject(
						"permclass") == null ? null : Long.valueOf(d.getDynamicObject("permclass").getLong(
								"id"));
				PermClassEntityHelper.savePermClass("bcm_isscheme", d.getLong("id"),
						d.getDynamicObject("model").getLong("id"), permClassId);
			}
		} catch (Exception ex) {
			// The first failing scheme ends the loop, so later schemes in the batch get neither
			// mapping data nor a permission class.
			log.error("ISSchemeSaveOp error: " + ex);
			String error = String.format(ResManager.loadKDString("集成方案部分创建失败，失败原因:%s,请联系管理员。", "ISSchemeSaveOp_1", "fi-bcm-formplugin"), ex.getMessage());
			throw new KDBizException(error);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ISSchemeSaveValidator());
	}
}
