/*
 * Checks a task catalog before it is saved, using the first data entity only. A new catalog's
 * number must be unused in its model. Its name must not match another catalog in the model, nor
 * any non-root task under this catalog. All failures are joined into one error message.
 */
package kd.fi.bcm.opplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* @description 任务目录保存校验
* 
*/
public class TaskCatalogSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = getDataEntities();
		DynamicObject dot = dataEntities[0].getDataEntity();
		Long id = dot.getLong("id");
		DynamicObject model = dot.getDynamicObject("model");
		// 判断编码和名称在模型内是否重复
		QFilter filter1 = new QFilter("number", "=", dot.getString("number"));
		QFilter filter2 = new QFilter("name", "=", dot.getString("name"));
		// Every duplicate check is scoped to the catalog's model.
		QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
		// Excludes the catalog itself, so an edit that keeps the same name is not flagged.
		QFilter filter5 = new QFilter("id", "!=", id);
		StringBuilder msg = new StringBuilder();
		// 编辑时，不验证编码重复
		boolean isedit = QueryServiceHelper.exists("bcm_taskcatalog", id);
		if (!isedit) {
			QFilter[] qFilters1 = { filter1, filter3 };
			boolean numberExists = QueryServiceHelper.exists("bcm_taskcatalog", qFilters1);
			if (numberExists) {
				msg.append(ResManager.loadKDString("编码重复。", "TaskCatalogSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
			}
		}
		// 名称重复
		QFilter[] qFilters2 = { filter2, filter3, filter5 };
		boolean nameExists = QueryServiceHelper.exists("bcm_taskcatalog", qFilters2);
		if (nameExists) {
			msg.append(ResManager.loadKDString("名称重复。", "TaskCatalogSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
		}
		// 目录任务名称重复
		QFilter filter6 = new QFilter("taskcatalog", "=", id);
		// 不包含root节点
		QFilter filter7 = new QFilter("number", "!=", "root");
		// The root task carries the catalog's own name, so it is excluded to keep every catalog
		// from clashing with its own root.
		QFilter[] qFilters3 = { filter2, filter3, filter6, filter7 };
		boolean nameExistsInTasks = QueryServiceHelper.exists("bcm_taskconfig", qFilters3);
		if (nameExistsInTasks) {
			msg.append(ResManager.loadKDString("与任务中的名称重复。", "TaskCatalogSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
		}
		if (msg.length() > 0) {
			this.addErrorMessage(dataEntities[0], msg.toString());
		}
	}

	@Override
	public String getEntityKey() {
		return "bcm_taskcatalog";
	}

}
