/*
 * Validates business-rule catalog saves: number and name must be non-empty, and each must be
 * unique within the catalog's model among records other than the one being saved. A missing field
 * stops that entity's checks early. Otherwise two exists queries on bcm_bizrulecatalog run, and
 * their messages merge into one error.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 保存数据校验程序
 *
 */
public class BizRuleCatalogSaveValidator extends AbstractValidator {

	@Override
	/**
     * 做校验
     */
	public void validate() {
		//数据包实体对象
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyObj = dataEntity.getDataEntity();
			String number = dyObj.get("number").toString();
			// Each emptiness check moves on to the next entity, so only the first missing field of an
			// entity is reported.
			if (StringUtils.isEmpty(number)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能为空。",
						"BizRuleCatalogSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
			String name = dyObj.get("name").toString();
			if (StringUtils.isEmpty(name)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能为空。",
						"BizRuleCatalogSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
			//判断编码是否已经存在
			String id = dyObj.get("id").toString();
			DynamicObject model = dyObj.getDynamicObject("model");
			QFilter numberFilter = new QFilter("number", "=", number);
			QFilter nameFilter = new QFilter("name", "=", name);
			QFilter modelFilter = new QFilter("model", "=", model.get("id").toString());
			QFilter idFilter = new QFilter("id", "!=", id);
		
			boolean numberFlag = false, nameFlag = false;
			StringBuilder msg = new StringBuilder();
		
			// 判断编码是否重复
			// The id filter leaves out the record itself, so an edit that keeps its number passes.
			numberFlag = QueryServiceHelper.exists("bcm_bizrulecatalog", new QFilter[] { numberFilter, modelFilter, idFilter });
			if(numberFlag){
				msg.append(ResManager.loadKDString("编码重复。", 
						"BizRuleCatalogSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
			}
			// 判断名称是否重复
			nameFlag = QueryServiceHelper.exists("bcm_bizrulecatalog", new QFilter[] { nameFilter, modelFilter, idFilter });
			if(nameFlag){
				msg.append(ResManager.loadKDString("名称重复。", 
						"BizRuleCatalogSaveValidator_3", "fi-bcm-opplugin", new Object[0]));
			}

			// For example, a catalog clashing on both number and name yields the single error
			// 编码重复。名称重复。
			if (msg.length() > 0) {// 实现多文本提示
				this.addErrorMessage(dataEntity, msg.toString());
			}
		}
	}
	
	/**
	 * 得到实体key
	 * @return 实体key
	 */
	public String getEntityKey(){
		// validate names bcm_bizrulecatalog directly rather than calling this, so changing this
		// alone does not change what validate queries.
		return "bcm_bizrulecatalog";
	}
}
