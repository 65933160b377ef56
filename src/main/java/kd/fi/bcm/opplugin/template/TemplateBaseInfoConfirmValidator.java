/*
 * Checks template base info on confirm. The number's format is checked with BCMNumberRule first.
 * Then one of three errors is reported, checked in this order: empty number, empty name, or a
 * number that already exists in the same model. Uniqueness is checked only among templates of the
 * same family. MSN-type templates are compared against the WP type list, and all others against
 * the common template types.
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
import kd.fi.bcm.common.enums.TemplateTypeEnum;

/**
 * Description:模板基本信息确认校验
 */
public class TemplateBaseInfoConfirmValidator extends AbstractValidator {


	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dy = dataEntity.getDataEntity();
			String number = dy.getString("number");
			boolean isW = false;
			// The templatetype string is checked for null before getInt, so only a filled type can
			// select the WP family.
			if(dy.getString("templatetype")!=null&&TemplateTypeEnum.MSN.getType()== dy.getInt("templatetype")){
				isW = true;
			}
			// This format error is added on its own. An entity can get it together with one of the
			// errors below.
			if(!BCMNumberRule.checkNumber(number)){
				StringBuilder msg = new StringBuilder();
				msg.append(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
						"TemplateBaseInfoConfirmValidator_00", "fi-bcm-opplugin"));
				if(msg.length() > 0) {
					this.addErrorMessage(dataEntity, msg.toString());
				}
			}

			// Because this is an else-if chain, at most one of the empty-number, empty-name and
			// duplicate errors is added per entity. The duplicate query runs only when both number
			// and name are filled.
			if (StringUtils.isEmpty(dy.getString("number"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不能为空。",
						"TemplateBaseInfoConfirmValidator_0", "fi-bcm-opplugin"));
			} else if (StringUtils.isEmpty(dy.getString("name"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("模板名称不能为空。",
						"TemplateBaseInfoConfirmValidator_1", "fi-bcm-opplugin"));
			} else if (QueryServiceHelper.exists("bcm_templateentity",
					new QFilter[] { new QFilter("number", "=", dy.getString("number"))
							.and(new QFilter("model", "=", dy.getLong("model.id"))),
							getTemplateTypeFilter(isW) })) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码已存在。",
						"TemplateBaseInfoConfirmValidator_2", "fi-bcm-opplugin"));
			}
		}
	}

	public String getEntityKey() {
		return "bcm_templateentity";
	}

	/**
	 * 按微盘模板或普通模板生成模板类型过滤条件
	 */
	private QFilter getTemplateTypeFilter(boolean isW){
		// The template type filter uses "in" over the chosen list of type values. Only templates
		// of the same family count as duplicates.
		return new QFilter("templatetype", "in", isW ? TemplateTypeEnum.getWPTypes() : TemplateTypeEnum.getCommonTemplateType());
	}
}
