/*
 * Checks each catalog entity before save: number, name and process must be present, and then
 * number and name must each be unique among other records of the same model. The first missing
 * field ends that entity's checks with a single error. The duplicate checks query the table named
 * by getEntityKey, and both duplicate messages are joined into one error.
 */
package kd.fi.bcm.opplugin.check;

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
public class CheckTmplCatalogSaveValidator extends AbstractValidator {

	/**
     * 做校验
     */
	@Override
	public void validate() {
		//数据包实体对象
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyObj = dataEntity.getDataEntity();
			String number = dyObj.get("number").toString();
			// Each missing-field check adds its error and skips to the next entity, so only the
			// first gap is reported and no duplicate query runs for that entity.
			if (StringUtils.isEmpty(number)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“编码”不能为空。",
						"CheckTmplCatalogSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
			String name = dyObj.get("name").toString();
			if (StringUtils.isEmpty(name)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“名称”不能为空。",
						"CheckTmplCatalogSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
			if(dyObj.get("process") == null) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“过程”不能为空。",
						"CheckTmplCatalogSaveValidator_4", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
			Long id = dyObj.getLong("id");

			DynamicObject model = dyObj.getDynamicObject("model");
			QFilter numberFilter = new QFilter("number", "=", number);
			QFilter nameFilter = new QFilter("name", "=", name);
			// Uniqueness is scoped to the model: the same number in another model does not count
			// as a duplicate.
			QFilter modelFilter = new QFilter("model", "=", model.getLong("id"));
			QFilter idFilter = new QFilter("id", "!=", id);
		
			boolean numberFlag = false, nameFlag = false;
			StringBuilder msg = new StringBuilder();
		
			// 判断编码是否重复
			// The id filter leaves out the record itself, so an edit that keeps its number passes and
			// one changed to a number already used in the same model is a duplicate.
			numberFlag = QueryServiceHelper.exists(this.getEntityKey(), new QFilter[] { numberFilter, modelFilter, idFilter });
			if(numberFlag){
				msg.append(ResManager.loadKDString("“编码”重复。",
						"CheckTmplCatalogSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
			}
			// 判断名称是否重复
			nameFlag = QueryServiceHelper.exists(this.getEntityKey(), new QFilter[] { nameFilter, modelFilter, idFilter });
			if(nameFlag){
				msg.append(ResManager.loadKDString("“名称”重复。",
						"CheckTmplCatalogSaveValidator_3", "fi-bcm-opplugin", new Object[0]));
			}

			// Both findings share one error; when number and name both clash, the text is the two
			// messages back to back.
			if (msg.length() > 0) {// 实现多文本提示
				this.addErrorMessage(dataEntity, msg.toString());
			}
		}
	}
	
	/**
	 * Both exists queries read this key, so it decides which table the uniqueness checks search.
	 */
	public String getEntityKey(){
		return "bcm_checktmplcatalog";
	}
}
