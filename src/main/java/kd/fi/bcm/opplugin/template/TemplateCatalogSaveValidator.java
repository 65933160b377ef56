/*
 * Validates template catalog saves against the entity named by getEntityKey. Subclasses change
 * only that key. Numbers and names must be unique within the catalog's model, and also within its
 * catalog type when one is set. The number check runs only for rows not yet stored. The name check
 * excludes the row itself.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BCMNumberRule;

/**
 * 模板分类校验
 */
public class TemplateCatalogSaveValidator extends AbstractValidator {

	/**
	 * Each entity is validated. All of its messages are joined into one error on it.
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dot = dataEntity.getDataEntity();
			Long id = dot.getLong("id");
			// The model must be filled, because its id scopes both duplicate checks.
			DynamicObject model = (DynamicObject) dot.get("model");
			String number= dot.getString("number");
			QFilter filter1 = new QFilter("number", "=", number);
			QFilter filter2 = new QFilter("name", "=", dot.getString("name"));
			QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
			// When catalogtype is set, uniqueness is narrowed to catalogs of the same model and
			// type.
			if(dot.getString("catalogtype")!=null){
				filter3.and("catalogtype", "=", dot.getString("catalogtype"));
			}
			// Excluding the row's own id lets an existing catalog be saved under its unchanged
			// name.
			QFilter filter5= new QFilter("id", "!=", id);
			StringBuilder msg = new StringBuilder();
			// A stored row with this id marks an edit. Edits skip the number duplicate check.
			boolean isedit=QueryServiceHelper.exists(getEntityKey(), id);
			// An empty number skips the format check.
			if(StringUtils.isNotEmpty(number) && !BCMNumberRule.checkNumber(number)){
				msg.append(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
						"TemplateCatalogSaveValidator_2", "fi-bcm-opplugin"));
			}
			if(!isedit){
				QFilter[] qFilters1 = { filter1, filter3 };
				boolean numberExists=QueryServiceHelper.exists(getEntityKey(), qFilters1);
				if(numberExists){
					msg.append(ResManager.loadKDString("编码重复。", "TemplateCatalogSaveValidator_0", "fi-bcm-opplugin"));
				}
			}
			QFilter[] qFilters2 = { filter2, filter3, filter5 };
			boolean  nameExists= QueryServiceHelper.exists(getEntityKey(), qFilters2);
			if(nameExists){
				msg.append(ResManager.loadKDString("名称重复。", "TemplateCatalogSaveValidator_1", "fi-bcm-opplugin"));
			}
			// Messages are joined with no separator, for example "编码重复。名称重复。".
			if (msg.length() > 0) {
				addErrorMessage(dataEntity, msg.toString());
			}
		}
	}

	/**
	 * InvestTemplateCatalogSaveValidator overrides this key, so the same checks query
	 * bcm_invtemplatecatalog.
	 */
	public String getEntityKey(){
		return "bcm_templatecatalog";
	}
}
