// Stand-in of the kd.bos platform API: the aggregation factor of a member on the OLAP server.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {

	private final String memberNumber;
	private final double factor;

	public AggFactorMetadataItem(String memberNumber, double factor) {
		this.memberNumber = memberNumber;
		this.factor = factor;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	/** The weight the member's value carries into its parent's aggregate (1 adds, -1 subtracts, 0 ignores). */
	public double getFactor() {
		return factor;
	}
}
