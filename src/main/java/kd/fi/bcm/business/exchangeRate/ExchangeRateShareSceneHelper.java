package kd.fi.bcm.business.exchangeRate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 汇率方案的共享情景
 */
public class ExchangeRateShareSceneHelper {

	/**
	 * 汇率方案当前共享的情景（bcm_rateplanscenes），每行含情景 number
	 */
	public static DynamicObjectCollection getShareScenes(Long ratePlanId) {
		throw new UnsupportedOperationException("ExchangeRateShareSceneHelper.getShareScenes: implemented with its job");
	}

	/**
	 * 把汇率行（bcm_exchagerate）写入目标上下文的多维库
	 */
	public static void saveOlap4Rows(List<DynamicObject> rateRows, boolean flag, FixedItem target,
			Map<String, Object> options, OlapSourceEnum source) {
		throw new UnsupportedOperationException("ExchangeRateShareSceneHelper.saveOlap4Rows: implemented with its job");
	}

	/**
	 * 清除体系的汇率组织共享情景缓存
	 */
	public static void clearCommonCacheForRateOrgShareSceneNumberByModelId(long modelId) {
		throw new UnsupportedOperationException(
				"ExchangeRateShareSceneHelper.clearCommonCacheForRateOrgShareSceneNumberByModelId: implemented with its job");
	}
}
