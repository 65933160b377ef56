package kd.fi.bcm.common.enums;

/**
 * 多维库数据写入来源
 */
public enum OlapSourceEnum {

	/** 汇率数据 */
	M1
}
