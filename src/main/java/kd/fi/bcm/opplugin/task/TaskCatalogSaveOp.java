/*
 * Keeps the task-configuration tree in step with a saved task catalog, working on the first data
 * entity only. For a catalog already in bcm_taskcatalog, it renames the root task to match, then
 * adds or removes the task-explanation node according to issystaskexplain. For a new catalog, it
 * builds the root node, a parameter child and, when enabled, an explanation child, each through
 * saveDefaultTaskConf. TaskCatalogSaveValidator is registered to check for duplicates.
 */
package kd.fi.bcm.opplugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务目录保存
 * 
 */
public class TaskCatalogSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskCatalogSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject catalog = e.getDataEntities()[0];
		Object catalogid = catalog.getPkValue();
		List<Object> list = new ArrayList<>();
		// Whether the catalog already exists decides between the edit branch and the new-catalog
		// branch.
		boolean isExist = QueryServiceHelper.exists("bcm_taskcatalog", catalogid);
		boolean issys = catalog.getBoolean("issystaskexplain");
		if (isExist) {
			QFilter filter1 = new QFilter("taskcatalog", "=", catalogid);
			QFilter filter2 = new QFilter("tasktype", "=", 2);
			QFilter filter3 = new QFilter("number", "=", "root");
			// The root is found by catalog and the number root; filter2 is left out because the
			// root is created with tasktype 0.
			DynamicObject roottask = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", "name,modifier,modifytime",
					new QFilter[] { filter1, filter3 });
			// 更新任务目录根节点名称，与任务目录一致
			roottask.set("name", catalog.getString("name"));
			roottask.set("modifier", RequestContext.get().getUserId());
			roottask.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
			SaveServiceHelper.save(new DynamicObject[] { roottask });
			// 启用任务说明且不存在时生成任务说明节点，未启用时删除任务说明
			QFilter[] filters = { filter1, filter2 };
			// The explanation node is created only when no tasktype 2 node exists, so repeated
			// saves do not duplicate it; it goes under the root at level 1, sequence 1.
			if (issys && !QueryServiceHelper.exists("bcm_taskconfig", filters)) {
				saveDefaultTaskConf(catalog, ResManager.loadKDString("任务说明", "TaskCatalogSaveOp_0", "fi-bcm-opplugin", new Object[0]), "rootdiscribe",
						roottask.getLong("id"), "root.rootdiscribe", 1, 1, catalogid, 2, true);
			} else if (!issys) {
				// Disabling removes both the tasktype 2 config nodes and every bcm_taskexplain row
				// of this catalog.
				DeleteServiceHelper.delete("bcm_taskconfig", filters);
				QFilter filter4 = new QFilter("taskcatalog", "=", catalogid);
				DeleteServiceHelper.delete("bcm_taskexplain", new QFilter[] { filter4 });
			}
		} else {
			// 生成ROOT根节点默认数据
			Object[] pks = saveDefaultTaskConf(catalog, catalog.getString("name"), "root", 0, "root", 0, 1, catalogid, 0, false);
			// 增加根节点下子节点
			DynamicObject roottask = (DynamicObject) pks[0];
			saveDefaultTaskConf(catalog,
					ResManager.loadKDString("请点击配置任务参数。", "TaskCatalogSaveOp_1", "fi-bcm-opplugin", new Object[0]), "rootparam",
					roottask.getLong("id"), "root.rootparam", 1, 2, catalogid, 1, true);
			if (issys) {
				saveDefaultTaskConf(catalog,
						ResManager.loadKDString("任务说明", "TaskCatalogSaveOp_0", "fi-bcm-opplugin", new Object[0]),
						"rootdiscribe", roottask.getLong("id"), "root.rootdiscribe", 1, 1, catalogid, 2, true);
			}
			// Only the new-catalog branch reports the catalog id as a success; an edit leaves the
			// success list empty.
			list.add(catalog.getLong("id"));
		}

		operationResult.setSuccessPkIds(list);

	}

	/**
	 * 保存任务配置
	 */
	private Object[] saveDefaultTaskConf(DynamicObject catalog, String name, String number, Object parentid,
			String longnumber, int level, int seq, Object taskcatalogid, int tasktype, boolean isleaf) {
		// Builds and saves one bcm_taskconfig row at the tree position the caller gives, taking
		// the model from the catalog's model reference.
		DynamicObject taskconf = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
		taskconf.set("name", new LocaleString(name));
		taskconf.set("number", number);
		taskconf.set("parent", parentid);
		taskconf.set("longnumber", longnumber);
		taskconf.set("level", level);
		taskconf.set("isleaf", isleaf);
		taskconf.set("kseq", seq);
		taskconf.set("taskcatalog", taskcatalogid);
		taskconf.set("tasktype", tasktype);
		taskconf.set("createtime", TimeServiceHelper.getCurrentSystemTime());
		taskconf.set("creator", RequestContext.get().getUserId());
		taskconf.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
		taskconf.set("modifier", RequestContext.get().getUserId());
		taskconf.set("model", catalog.getDynamicObject("model").getPkValue());
		return SaveServiceHelper.save(new DynamicObject[] { taskconf });
	}
}
