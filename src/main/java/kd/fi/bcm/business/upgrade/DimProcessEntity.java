package kd.fi.bcm.business.upgrade;

/**
 * 过程维度在多维库中的预置聚合
 */
public class DimProcessEntity {

	/**
	 * 重建过程成员 EIRpt 与 ERAdj 的共享聚合
	 */
	public static void aggEIRptAndEAdj(String modelNumber) {
		throw new UnsupportedOperationException("DimProcessEntity.aggEIRptAndEAdj: implemented with its job");
	}
}
