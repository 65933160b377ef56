package kd.fi.bcm.business.invest.shareholder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 股权关系（bcm_invsharerela）
 */
public class InvShareRelaService {

	/**
	 * model = modelId and sharecase in the ids; the same fields filter bcm_invsharerela_report and
	 * bcm_invstructuretable.
	 */
	public static QFBuilder getQFilter(long modelId, Set<Long> shareCaseIds) {
		// Field names must stay in step with bcm_invsharerela_report and bcm_invstructuretable,
		// which reuse this filter.
		return new QFBuilder("model", "=", modelId).add("sharecase", "in", shareCaseIds);
	}

	public static DynamicObject[] loadInvShareRela(String selectProps, QFBuilder filter) {
		return BusinessDataServiceHelper.load("bcm_invsharerela", selectProps, filter.toArray());
	}
}
