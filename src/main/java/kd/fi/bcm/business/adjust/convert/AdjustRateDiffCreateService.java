package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * 调整分录重新计算汇差。A multiple-currency adjustment has rows in several currencies, each with its amount and its
 * booked amount in the adjustment's currency (cvtamount). The currency difference closes the booked amounts
 * (-Σ cvtamount); the rate difference is what translating the amounts at the end rates of the scene, year and
 * period changes (Σ cvtamount - Σ amount × rate). Together they balance the adjustment at those rates.
 */
public class AdjustRateDiffCreateService {

	private static final String PROJECT = "fi-bcm-business";

	/** End rate by "source currency member id-target currency member id". */
	private final Map<String, BigDecimal> endRates = new HashMap<>();

	public AdjustRateDiffCreateService(Long modelId, long sceneId, Long yearId, Long periodId) {
		QFilter filter = new QFilter("model", "=", modelId).and("scene", "=", sceneId).and("fy", "=", yearId)
				.and("period", "=", periodId);
		for (DynamicObject rate : QueryServiceHelper.query("bcm_exchagerate", "srccurrency.id,tgtcurrency.id,endrate",
				filter.toArray())) {
			// The key looks like "101-202" (source id, target id). For a duplicate pair, the first
			// rate returned is kept.
			endRates.putIfAbsent(rate.getLong("srccurrency.id") + "-" + rate.getLong("tgtcurrency.id"),
					rate.getBigDecimal("endrate"));
		}
		// Without any rate, construction fails before any adjustment is processed.
		if (endRates.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("当前情景、财年和期间没有汇率。", "AdjustRateDiffCreateService_0",
					PROJECT));
		}
	}

	/**
	 * 由调整分录的明细行生成新的币种差额行与汇率差额行（bcm_rptadjustdata，币别为调整分录的币别）；单币别的调整分录和
	 * 为零的差额不生成行。
	 */
	public Collection<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean multipleCurrency) {
		List<DynamicObject> diffs = new ArrayList<>(2);
		if (!multipleCurrency || entries.isEmpty()) {
			return diffs;
		}
		// All entries are taken to belong to one adjustment. The first entry's adjustment and its
		// currency are the target.
		DynamicObject adjust = entries.get(0).getDynamicObject("adjust");
		DynamicObject target = adjust.getDynamicObject("currency");
		BigDecimal booked = BigDecimal.ZERO;
		BigDecimal translated = BigDecimal.ZERO;
		for (DynamicObject entry : entries) {
			booked = booked.add(entry.getBigDecimal("cvtamount"));
			// Example with target CNY: a USD row has amount 100 and cvtamount 650 at rate 6.8, so
			// translated is 680; a CNY row has 50 and 50. Then booked is 700 and translated is
			// 730, so the currency difference is -700 and the rate difference is -30.
			translated = translated.add(entry.getBigDecimal("amount").multiply(rate(entry.getDynamicObject("currency"), target)));
		}
		// addDiff skips zero amounts, so the result holds 0, 1 or 2 rows.
		addDiff(diffs, adjust, target, AdjustEntryRowTypeEnum.CURR_DIFF, booked.negate());
		addDiff(diffs, adjust, target, AdjustEntryRowTypeEnum.RATE_DIFF, booked.subtract(translated));
		return diffs;
	}

	private BigDecimal rate(DynamicObject source, DynamicObject target) {
		long sourceId = source == null ? 0L : source.getLong("id");
		long targetId = target == null ? 0L : target.getLong("id");
		// Equal currencies need no lookup. A null or id-0 currency never takes this shortcut and
		// goes to the map lookup.
		if (sourceId == targetId && sourceId != 0L) {
			return BigDecimal.ONE;
		}
		BigDecimal rate = endRates.get(sourceId + "-" + targetId);
		// A missing pair aborts the whole adjustment. The inverse rate is never used in its place.
		if (rate == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("没有币别%1$s到%2$s的汇率。",
					"AdjustRateDiffCreateService_1", PROJECT), number(source), number(target)));
		}
		return rate;
	}

	private static String number(DynamicObject member) {
		return member == null ? "" : member.getString("number");
	}

	private static void addDiff(List<DynamicObject> diffs, DynamicObject adjust, DynamicObject currency,
			AdjustEntryRowTypeEnum type, BigDecimal amount) {
		if (amount.signum() == 0) {
			return;
		}
		DynamicObject diff = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		diff.set("adjust", adjust);
		// The row type is stored as the text of the enum value, the same form the "not in" filter
		// of AdjustOperationThreadHelper compares against.
		diff.set("entryrowtype", type.getValue() + "");
		diff.set("currency", currency);
		diff.set("amount", amount);
		// Both amounts are equal because the row is already in the target currency.
		diff.set("cvtamount", amount);
		diffs.add(diff);
	}
}
