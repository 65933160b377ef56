package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整分录逐张处理
 */
public class AdjustOperationThreadHelper {

	/**
	 * 逐张加载调整分录（bcm_rptadjust）及其分录行，调用 action(调整分录, 分录行)
	 */
	public static void iterator(List<Object> adjustIds, boolean flag, BiConsumer<DynamicObject, List<DynamicObject>> action) {
		throw new UnsupportedOperationException("AdjustOperationThreadHelper.iterator: implemented with its job");
	}
}
