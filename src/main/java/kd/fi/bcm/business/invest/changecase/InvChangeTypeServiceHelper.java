package kd.fi.bcm.business.invest.changecase;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 股权变动类型
 */
public class InvChangeTypeServiceHelper {

	/**
	 * True for a number of a system preset change type (bcm_invchangetype.ispreset).
	 */
	public static boolean isDefaultNumber(String number) {
		// Matches by number across all models, so a preset type in any model counts.
		return QueryServiceHelper.exists("bcm_invchangetype",
				new QFilter("number", "=", number).and("ispreset", "=", true).toArray());
	}
}
