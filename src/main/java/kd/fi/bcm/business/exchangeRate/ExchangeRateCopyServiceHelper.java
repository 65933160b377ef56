/*
 * Deletes the rate cells of the target's cube, addressed by the scenario, year, period and entity
 * coordinates that contextCoords builds.
 */
package kd.fi.bcm.business.exchangeRate;

import kd.bos.olap.OlapServer;
import kd.fi.bcm.business.model.FixedItem;

/**
 * 汇率数据复制
 */
public class ExchangeRateCopyServiceHelper {

	/**
	 * 删除目标情景在上下文财年、期间、组织下的多维库汇率数据
	 */
	public static void deleteExchangeRate(FixedItem target) {
		OlapServer.deleteCells(target.getModelNum(), ExchangeRateShareSceneHelper.contextCoords(target));
	}
}
