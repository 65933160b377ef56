/*
 * The dimension numbers match DimTypesEnum.ENTITY and INTERCOMPANY; the class only carries
 * constants and cannot be instantiated.
 */
package kd.fi.bcm.common;

/**
 * 预置维度与标签常量
 */
public class PresetConstant {

	/** 组织维度编码 */
	public static final String ENTITY_DIM = "Entity";

	/** 往来组织维度编码 */
	public static final String INTERNALCOMPANY_DIM = "InternalCompany";

	/** 往来组织“合计项”标签，与内部/外部标签 "internal"、"external" 并列 */
	public static final String TAG_IC_TOTAL = "total";

	private PresetConstant() {
	}
}
