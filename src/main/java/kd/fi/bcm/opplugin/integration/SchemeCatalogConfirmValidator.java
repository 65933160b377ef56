/*
 * Validates scheme catalog saves. Each entity needs a number and a name, and the number may hold
 * only letters, digits and underscores. Neither the number nor the name may repeat within the same
 * model. The duplicate queries run against the entity returned by getEntityKey, so a subclass can
 * apply these rules to another entity.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SchemeCatalogConfirmValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Every data entity is validated; each failed check adds a single error and moves on to the
		// next entity.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyObj = dataEntity.getDataEntity();
			String number = dyObj.get("number").toString();
			if(StringUtils.isEmpty(number)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能为空", "SchemeCatalogConfirmValidator_0", "fi-bcm-opplugin"));
				continue;
			}
			String name = dyObj.get("name").toString();
			if(StringUtils.isEmpty(name)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能为空", "SchemeCatalogConfirmValidator_1", "fi-bcm-opplugin"));
				continue;
			}
			// matches() tests the whole string, so "A_1" passes and "A-1" fails.
			String regEx = "[A-Za-z0-9_]+";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(number);
			if(!matcher.matches()) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "SchemeCatalogConfirmValidator_2", "fi-bcm-opplugin"));
				continue;
			}
		
			Long id = dyObj.getLong("id");
			DynamicObject model = (DynamicObject)dyObj.get("model");
			QFilter filter1 = new QFilter("number", "=", number);
			QFilter filter2 = new QFilter("name", "=", name);
			QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
			QFilter filter4 = new QFilter("id", "!=", id);
			// Two exists queries, one per field, select one of three messages, so a record that
			// duplicates both gets a single combined error.
			StringBuilder msg = new StringBuilder();
			// Number and name uniqueness both leave out the record's own id.
			QFilter[] qFilters1 = { filter1, filter3, filter4};
			boolean numberFlag = QueryServiceHelper.exists(getEntityKey(), qFilters1);
		
			QFilter[] qFilters2 = { filter2, filter3, filter4};
			boolean nameFlag = QueryServiceHelper.exists(getEntityKey(), qFilters2);
			if(nameFlag&&numberFlag)
				msg.append(ResManager.loadKDString("“编码”、“名称”重复。", "SchemeCatalogConfirmValidator_5", "fi-bcm-opplugin"));
			else if(numberFlag)
				msg.append(ResManager.loadKDString("“编码”重复。", "SchemeCatalogConfirmValidator_3", "fi-bcm-opplugin"));
			else if(nameFlag)
				msg.append(ResManager.loadKDString("“名称”重复。", "SchemeCatalogConfirmValidator_4", "fi-bcm-opplugin"));
			if(msg.length() > 0) {
				this.addErrorMessage(dataEntity, msg.toString());		
			}			
		}
	}
	
	/**
     * 子类可覆盖，返回元数据实体唯一标识。
     */
    public String getEntityKey(){
        // This is the default entity that both duplicate queries search.
        return "bcm_schemecatalog";
    }
}
