/*
 * Reads and writes boolean model parameters stored as text in bcm_modelparam, keyed by model and
 * parameter number; the writer stores "1" or "0", which the reader maps back to true or false.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系参数：bcm_modelparam（model + number → value）
 */
public class ConfigServiceHelper {

	private static final String PARAM_ENTITY = "bcm_modelparam";

	/**
	 * The model's boolean parameter: true when its value is "1" or "true"; a parameter not set is false.
	 */
	public static boolean getBoolParam(long modelId, String key) {
		DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "value", filter(modelId, key));
		if (row == null) {
			return false;
		}
		String value = row.getString("value");
		// The "true" test ignores case: "TRUE" gives true, while "0", "yes" or a null value give
		// false.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Stores the model's boolean parameter as "1" or "0".
	 */
	public static void setBoolParam(long modelId, String key, boolean value) {
		// Only the value field is loaded; an existing row is updated in place, otherwise a new row
		// gets the model and number keys.
		DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, "value", filter(modelId, key));
		if (param == null) {
			param = BusinessDataServiceHelper.newDynamicObject(PARAM_ENTITY);
			param.set("model", modelId);
			param.set("number", key);
		}
		param.set("value", value ? "1" : "0");
		SaveServiceHelper.save(new DynamicObject[] {param});
	}

	private static QFilter[] filter(long modelId, String key) {
		return new QFilter("model", "=", modelId).and("number", "=", key).toArray();
	}
}
