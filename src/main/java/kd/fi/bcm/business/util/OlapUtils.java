package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * 多维库对象构造工具
 */
public class OlapUtils {

	private OlapUtils() {
	}

	/**
	 * The aggregation factor of a member for its aggoprt code: add 1, subtract -1, ignore 0.
	 */
	public static AggFactorMetadataItem createAggFactorMetadataItem(String memberNumber, int aggOprt) {
		// Codes 1, 2 and 5 match as text; any other code yields null, and getFactor then throws.
		AggOprtEnum oprt = AggOprtEnum.getEnumBySign(String.valueOf(aggOprt));
		return new AggFactorMetadataItem(memberNumber, oprt.getFactor());
	}
}
