/*
 * Copies task catalogs into new catalogs for the next period, building every copy in memory before
 * the transaction and saving them all inside it. For each selected catalog,
 * beforeExecuteOperationTransaction clones the catalog, its explanation, its latest parameter
 * moved one period forward, its task configuration tree and its user distributions, and attaches
 * each clone to the new catalog. The fields catalog, params, explain, taskconfigs and
 * userDistributes hold one catalog's copies while the copy methods run, so copyCatalog must run
 * first and copyParam must run before copyTaskConfig. beginOperationTransaction then saves the
 * collected lists and refreshes task status for the new configurations.
 */
package kd.fi.bcm.opplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.task.TaskUtil;
import kd.fi.bcm.common.enums.PeriodTypeEnum;

public class TaskCopyOp extends AbstractOperationServicePlugIn {

	/**
	 * Working copies for one catalog, overwritten on each loop pass; the all* lists collect the
	 * copies kept for the whole batch.
	 */
	private DynamicObject params;
	private DynamicObject explain;
	private DynamicObject[] taskconfigs;
	private DynamicObject[] userDistributes;
	private DynamicObject catalog;
	private String modelId;
	private List<DynamicObject> allParams = new ArrayList<>();
	private List<DynamicObject> allExplains = new ArrayList<>();
	private List<DynamicObject> allTaskconfigs = new ArrayList<>();
	private List<DynamicObject> allUserDistributes = new ArrayList<>();
	private List<DynamicObject> allCatalogs = new ArrayList<>();

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		for (DynamicObject dy : dys) {
			// Catalogs whose number ends in "copy" are skipped and get no copy.
			if (!dy.getString("number").endsWith("copy")) {
				modelId = dy.getString("model.id");
				// Resetting here keeps a catalog with no explanation, parameter or configuration
				// from taking the previous catalog's copies.
				params = null;
				explain = null;
				taskconfigs = new DynamicObject[0];
				// copyCatalog goes first because the other copy methods attach their clones to
				// catalog; copyParam goes before copyTaskConfig, which reads params and the
				// catalog name that copyParam sets.
				copyCatalog(dy);
				copyExplain(dy);
				copyParam(dy);
				copyTaskConfig(catalog.getLong("id"), dy.getLong("id"));
				copyUserDistribute(catalog.getLong("id"), dy.getLong("id"));
				// A catalog without a parameter, or whose parameter has no next period, leaves params
				// null, and none of its copies are kept.
				if (params != null) {
					allCatalogs.add(catalog);
					allParams.add(params);
					if (explain != null) {
						allExplains.add(explain);
					}
					allTaskconfigs.addAll(Arrays.asList(taskconfigs));
					allUserDistributes.addAll(Arrays.asList(userDistributes));
				}
			}
		}
	}

	private void copyParam(DynamicObject dy) {
		QFilter filter = new QFilter("taskcatalog.copyfrom", "=", dy.getLong("id"));
		// Only one parameter is loaded, from the catalogs copied from this one: they are sorted by
		// year number and then period number, both descending, with a limit of one, so the copy
		// continues from the latest period reached.
		DynamicObject[] dyObjs = BusinessDataServiceHelper.load("bcm_taskparam",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_taskparam").getAllFields().keySet()),
				new QFilter[] { filter }, "year.number desc,period.number desc", 1);

		if (dyObjs != null && dyObjs.length > 0) {
			DynamicObject dyObj = dyObjs[0];
			if (dyObj == null) {
				return;
			}
			String modelId = dy.getString("model.id");
			String yearId = dyObj.getString("year.id");
			String periodId = dyObj.getString("period.id");
			// The result is read as a pair of ids, the year at index 0 and the period at index 1;
			// null means there is no next period, and the clone made just below is then dropped.
			String[] nextPeriod = QCfilterUtils.getNextPeriod(modelId, yearId, periodId, PeriodTypeEnum.NEXT.getIndex());
			DynamicObject copyparam = (DynamicObject) OrmUtils.clone(dyObj, false, true);
			copyparam.set("id", DBServiceHelper.genGlobalLongId());
			if (null == nextPeriod) {
				this.params = null;
				return;
			}
			DynamicObject fyYear = BusinessDataServiceHelper.loadSingle("bcm_fymembertree", "id,number,name",
					new QFilter[] {new QFilter("id", "=", Long.valueOf(nextPeriod[0]))});
			DynamicObject periodObj = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "id,number,name",
					new QFilter[] {new QFilter("id", "=", Long.valueOf(nextPeriod[1]))});
			copyparam.set("year", fyYear);
			copyparam.set("period", periodObj);
			DynamicObject scenario = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,name",
					new QFilter[] {new QFilter("id", "=", Long.valueOf(dyObj.getLong("scenario.id")))});
			DynamicObject currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name",
					new QFilter[] {new QFilter("id", "=", Long.valueOf(dyObj.getLong("currency.id")))});
			copyparam.set("scenario", scenario);
			copyparam.set("currency", currency);
			// The new catalog is renamed by joining the member names and the catalog's describe
			// text; year "Y1", period "P2", scenario "S", currency "C" and describe "D" give
			// "Y1P2SCD".
			catalog.set("name", fyYear.getString("name") + periodObj.getString("name") + scenario.getString("name")
					+ currency.getString("name") + catalog.getString("describe"));
			this.params = copyparam;
			params.set("taskcatalog", catalog);
		}
	}

	private void copyExplain(DynamicObject dy) {
		// The explanation is matched directly to the source catalog id; when none exists, explain
		// stays null and nothing is saved for it.
		QFilter filter = new QFilter("taskcatalog", "=", dy.getLong("id"));
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingle("bcm_taskexplain", "id,text,taskcatalog",
				new QFilter[] { filter });
		if (dyObj != null) {
			explain = (DynamicObject) OrmUtils.clone(dyObj, false, true);
			explain.set("id", DBServiceHelper.genGlobalLongId());
			explain.set("taskcatalog", catalog);
		}
	}

	private void copyCatalog(DynamicObject dy) {
		// The stored catalog is reloaded by id, and that record is cloned instead of the
		// operation's entity.
		dy = BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_taskcatalog");
		catalog = (DynamicObject) OrmUtils.clone(dy, false, true);
		catalog.set("id", DBServiceHelper.genGlobalLongId());
		// The copies kept earlier in the batch are stored only in the transaction, so their
		// numbers are skipped.
		catalog.set("number", TaskUtil.getSeriaNextNumber(modelId,
				(int) allCatalogs.stream().filter(made -> modelId.equals(made.getString("model.id"))).count()));
	}

	private void copyTaskConfig(long copyCatalogId, long catalogId) {
		QFilter filter1 = new QFilter("taskcatalog.id", "=", catalogId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_taskconfig", getTaskConfigFieldStr(),
				new QFilter[] { filter1 });
		// Each clone is mapped by its long number so the second pass can find parents among the
		// copies.
		Map<String, DynamicObject> map = new HashMap<>();
		if (dys != null && dys.length > 0) {
			taskconfigs = new DynamicObject[dys.length];
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = (DynamicObject) OrmUtils.clone(dys[i], false, true);
				dy.set("taskcatalog", catalog);
				dy.set("id", DBServiceHelper.genGlobalLongId());
				taskconfigs[i] = dy;
				map.put(dy.getString("longnumber"), dy);
			}
			// The second pass runs only after all clones exist, because a node's parent may come
			// later in the loaded array.
			for (int j = 0; j < taskconfigs.length; j++) {
				taskconfigs[j].set("taskcatalog", catalog);
				String longnumber = taskconfigs[j].getString("longnumber");
				String number = taskconfigs[j].getString("number");
				// When no parameter was copied, the clones keep their source names and parents,
				// but the caller then discards this catalog's copies.
				if (params != null) {
					// Year and period names are queried again by id, while scenario and currency
					// names come from the objects loaded in copyParam.
					String periodName = getNameById(params.getLong("period.id"), "bcm_periodmembertree");
					String fyName = getNameById(params.getLong("year.id"), "bcm_fymembertree");
					String sceneName = params.getString("scenario.name");
					String cyName = params.getString("currency.name");
					if (!"root".equals(longnumber)) {
						assembleSysField(taskconfigs[j]);
						// The parent is looked up through the map, so each copied node points at
						// its copied parent and not at the source node; the root keeps its cloned
						// parent value and gets no new audit fields.
						taskconfigs[j].set("parent", map.get(TaskUtil.getParentLongNumber(longnumber)));
						// The node numbered "rootparam" is named from the member names alone,
						// while the root node takes the full catalog name built in copyParam.
						if ("rootparam".equals(number)) {
							taskconfigs[j].set("name", fyName + periodName + sceneName + cyName);
						}
					} else {
						taskconfigs[j].set("name", catalog.getString("name"));
					}
				}
			}
		}
	}

	private void copyUserDistribute(long copyCatalogId, long catalogId) {
		QFilter filter = new QFilter("taskcatalog.id", "=", catalogId);
		userDistributes = BusinessDataServiceHelper.load("bcm_userdistribute",
				getUserDistributeFieldStr() + ",userdisentry.seq", new QFilter[] { filter });
		if (userDistributes != null && userDistributes.length > 0) {
			for (int i = 0; i < userDistributes.length; i++) {
				// Each loaded distribution is replaced in place by a clone attached to the new
				// catalog.
				DynamicObject dy = (DynamicObject) OrmUtils.clone(userDistributes[i], false, true);
				dy.set("taskcatalog", catalog);
				userDistributes[i] = dy;
			}
		}
	}

	private String getUserDistributeFieldStr() {
		return String.join(",",
				EntityMetadataCache.getDataEntityType("bcm_userdistribute").getAllFields().keySet());
	}

	private String getTaskConfigFieldStr() {
		// This fixed field list is used to load configurations, and it includes the template and
		// predecessor-task sub-fields so they are cloned with each node.
		return "createtime,creator,modifytime,modifier,model,longnumber,level,isleaf,parent,taskcatalog,kseq,finishstatus,number,name,tasktype,discription,templates,templates.template,pretasks,pretasks.taskconf,starttime,endtime,planusetime,warningbegintime,warningbegintype,warningfrequency,outfrequency";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Catalogs are saved first, then explanations, parameters, configurations and
		// distributions. The explanation, parameter and distribution saves take their entity type
		// from the first element, which is why they are checked for emptiness; catalogs and
		// configurations are saved by named type even when their lists are empty.
		BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_taskcatalog"),
				allCatalogs.toArray(new DynamicObject[allCatalogs.size()]));
		if (!allExplains.isEmpty()) {
			BusinessDataServiceHelper.save(allExplains.get(0).getDataEntityType(),
					allExplains.toArray(new DynamicObject[allExplains.size()]));
		}
		if (!allParams.isEmpty()) {
			BusinessDataServiceHelper.save(allParams.get(0).getDataEntityType(),
					allParams.toArray(new DynamicObject[allParams.size()]));
		}
		BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_taskconfig"),
				allTaskconfigs.toArray(new DynamicObject[allTaskconfigs.size()]));
		if (!allUserDistributes.isEmpty()) {
			BusinessDataServiceHelper.save(allUserDistributes.get(0).getDataEntityType(),
					allUserDistributes.toArray(new DynamicObject[allUserDistributes.size()]));
		}
		// Status records are refreshed from the new configurations after they are saved, within
		// the same transaction.
		MyTaskStatusHelper.refreshTaskStatusRecord(allTaskconfigs.toArray(new DynamicObject[allTaskconfigs.size()]));
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
	
	private void assembleSysField(DynamicObject dy) {
		// Creation and modification are stamped with the current system time and the requesting
		// user, so copied nodes don't keep the source's audit values.
		dy.set("createtime", TimeServiceHelper.getCurrentSystemTime());
		dy.set("creator", RequestContext.get().getUserId());
		dy.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
		dy.set("modifier", RequestContext.get().getUserId());
	}
	
	private String getNameById(long id,String entityName) {
		// An empty string is returned when no record has the id, so a missing member adds nothing
		// to a node name.
		QFilter filter = new QFilter("id", QCP.equals, id);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "name", new QFilter[] { filter });
		if (dynamicObject != null) {
			return dynamicObject.getString("name");
		}
		return "";
	}

}
