package kd.fi.bcm.business.invest.changecase;

/**
 * 股权变动类型
 */
public class InvChangeTypeServiceHelper {

	/**
	 * True for a number reserved for the system's preset change types.
	 */
	public static boolean isDefaultNumber(String number) {
		throw new UnsupportedOperationException("InvChangeTypeServiceHelper.isDefaultNumber: implemented with its job");
	}
}
