/*
 * Loads adjustments by id and hands each one, together with its rows, to a callback one adjustment
 * at a time; the validators also call loadEntries directly to read detail rows.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * 调整分录逐张处理
 */
public class AdjustOperationThreadHelper {

	/**
	 * 逐张加载调整分录（bcm_rptadjust）及其分录行（bcm_rptadjustdata），调用 action(调整分录, 分录行)；detailOnly 时
	 * 只取明细行（不含币种差额行与汇率差额行）。
	 */
	public static void iterator(List<Object> adjustIds, boolean detailOnly,
			BiConsumer<DynamicObject, List<DynamicObject>> action) {
		DynamicObject[] adjusts = BusinessDataServiceHelper.load(adjustIds.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
		for (DynamicObject adjust : adjusts) {
			// Rows are queried separately for each adjustment, which means one query per
			// adjustment.
			action.accept(adjust, loadEntries(adjust.getLong("id"), detailOnly));
		}
	}

	/**
	 * The rows of the adjustment in the order they were stored; detailOnly leaves out its currency and rate
	 * difference rows.
	 */
	public static List<DynamicObject> loadEntries(long adjustId, boolean detailOnly) {
		QFilter filter = new QFilter("adjust", "=", adjustId);
		if (detailOnly) {
			// entryrowtype holds the enum value as text, so the excluded values are passed as
			// strings.
			filter.and("entryrowtype", "not in", new String[] { AdjustEntryRowTypeEnum.CURR_DIFF.getValue() + "",
					AdjustEntryRowTypeEnum.RATE_DIFF.getValue() + "" });
		}
		// The rows are sorted by id.
		return Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjustdata", null, filter.toArray(), "id"));
	}
}
