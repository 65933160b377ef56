// Stand-in of the kd.bos platform API: filter operator names.
package kd.bos.orm.query;

public class QCP {

	/**
	 * Only the equals operator is named here, while the platform's QCP names more operators, such
	 * as in and like.
	 */
	public static final String equals = "=";

	private QCP() {
	}
}
