/*
 * Reads a rate plan's shared scenes, writes or clears exchange-rate cells in the model's cube, and
 * drops a model's cached shared-scene numbers. Cube coordinates start from the context's scenario,
 * year, period and entity. Each rate row then adds its source and target currency, and each of the
 * two rate kinds sets the Account member, so one row yields two cells.
 */
package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 汇率方案的共享情景。A rate in the cube (model number) is one cell per rate kind at Scenario, Year, Period,
 * Entity (the rate org), Currency (source currency), TargetCurrency and Account (AvgRate / EndRate).
 */
public class ExchangeRateShareSceneHelper {

	/**
	 * Dimension number of the target currency, used as a coordinate key next to the DimTypesEnum
	 * numbers.
	 */
	private static final String TARGET_CURRENCY = "TargetCurrency";

	/**
	 * Pairs of row field name and Account member number; the value of the field is written at that
	 * Account coordinate.
	 */
	private static final String[][] RATE_KINDS = { { "avgrate", "AvgRate" }, { "endrate", "EndRate" } };

	/**
	 * Prefix of the common-cache key, followed by the model id.
	 */
	private static final String SHARE_SCENE_CACHE = "rateOrgShareSceneNumber_";

	/**
	 * 汇率方案当前共享的情景（bcm_rateplanscenes），每行含情景 id 与 number
	 */
	public static DynamicObjectCollection getShareScenes(Long ratePlanId) {
		return QueryServiceHelper.query("bcm_rateplanscenes", "scene.id as id, scene.number as number",
				new QFilter("rateplan", "=", ratePlanId).toArray(), "scene.number");
	}

	/**
	 * 把汇率行（bcm_exchagerate）写入目标上下文（情景、财年、期间、汇率组织）的多维库; remove clears those
	 * cells instead. The cells do not record the write source.
	 */
	public static void saveOlap4Rows(List<DynamicObject> rateRows, boolean remove, FixedItem target,
			Map<String, Object> options, OlapSourceEnum source) {
		// One coordinate map is reused and overwritten for every row and kind, so each writeCell
		// sees the current row's currencies and account.
		Map<String, String> coords = contextCoords(target);
		for (DynamicObject row : rateRows) {
			coords.put(DimTypesEnum.CURRENCY.getNumber(), row.getString("srccurrency.number"));
			coords.put(TARGET_CURRENCY, row.getString("tgtcurrency.number"));
			for (String[] kind : RATE_KINDS) {
				coords.put(DimTypesEnum.ACCOUNT.getNumber(), kind[1]);
				BigDecimal rate = row.getBigDecimal(kind[0]);
				// Passing null clears the cell; a row whose rate field is null also passes null.
				OlapServer.writeCell(target.getModelNum(), coords, remove ? null : rate);
			}
		}
	}

	/**
	 * 清除体系的汇率组织共享情景缓存
	 */
	public static void clearCommonCacheForRateOrgShareSceneNumberByModelId(long modelId) {
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey(SHARE_SCENE_CACHE + modelId);
	}

	/**
	 * Returns a new mutable map, so callers can add further dimensions; each of the four context
	 * items must be non-null or this throws.
	 */
	static Map<String, String> contextCoords(FixedItem ctx) {
		Map<String, String> coords = new HashMap<>();
		coords.put(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenario().getNumber());
		coords.put(DimTypesEnum.YEAR.getNumber(), ctx.getFy().getNumber());
		coords.put(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod().getNumber());
		coords.put(DimTypesEnum.ENTITY.getNumber(), ctx.getEntity().getNumber());
		return coords;
	}
}
