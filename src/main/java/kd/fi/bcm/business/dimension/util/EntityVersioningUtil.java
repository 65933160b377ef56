package kd.fi.bcm.business.dimension.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织版本化
 */
public class EntityVersioningUtil {

	/**
	 * The model's begin date (bcm_model.begindate), null when the model is unknown.
	 */
	public static Date getModelBeginDate(long modelId) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_model", "begindate", new QFilter("id", "=", modelId).toArray());
		// Null for an unknown model and also for a model whose begin date is unset.
		return row == null ? null : row.getDate("begindate");
	}
}
