/*
 * Validates integration scheme info saves. It reports the first missing field among number, name,
 * source system and target system. It then checks the number's format, that a model is chosen, and
 * that no other scheme entity in that model has the same number. A missing-field error does not
 * stop the later checks, so one entity can get two messages.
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

public class SchemeInfoConfirmValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();

		// Every data entity is visited; a failed format, model or number check moves on to the
		// next entity.
		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String number = dynamicObject.getString("number");
			// Only the first empty field in this chain is reported. For example, if both name and
			// target system are empty, only the name error appears.
			if (StringUtils.isEmpty(number)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("方案编码不能为空。", "SchemeInfoConfirmValidator_0", "fi-bcm-opplugin"));
			} else if (StringUtils.isEmpty(dynamicObject.getString("name"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("方案名称不能为空。", "SchemeInfoConfirmValidator_1", "fi-bcm-opplugin"));
			} else if (StringUtils.isEmpty(dynamicObject.getString("sourcedatasys"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("数据源系统不能为空。", "SchemeInfoConfirmValidator_2", "fi-bcm-opplugin"));
			} else if (StringUtils.isEmpty(dynamicObject.getString("targetdatasys"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("数据目标系统不能为空。", "SchemeInfoConfirmValidator_3", "fi-bcm-opplugin"));
			}
			// The format check runs even after a missing-field error. The whole number must
			// consist of letters, digits or underscores.
			String regEx = "[A-Za-z0-9_]+";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(number);
			if (!matcher.matches()) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "SchemeInfoConfirmValidator_4", "fi-bcm-opplugin"));
				continue;
			}
			QFilter qcfnumber = new QFilter("number", "=", number);
			// A model is required because duplicate numbers are only searched within one model.
			DynamicObject model = (DynamicObject) dynamicObject.get("model");
			if (model == null) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("体系不能为空", "SchemeInfoConfirmValidator_5", "fi-bcm-opplugin"));
				continue;
			}
			QFilter filtermodel = new QFilter("model", "=", model.getLong("id"));
			// Duplicate numbers are matched by number within the same model, leaving out the record
			// itself, so an edit that keeps its number passes.
			QFilter filterid = new QFilter("id", "!=", dynamicObject.getPkValue());
			// The duplicate search always queries bcm_schemeentity.
			if (QueryServiceHelper.exists("bcm_schemeentity", new QFilter[] { qcfnumber, filtermodel, filterid })) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("存在相同的编码。", "SchemeInfoConfirmValidator_6", "fi-bcm-opplugin"));
				continue;
			}
		}
	}
}
