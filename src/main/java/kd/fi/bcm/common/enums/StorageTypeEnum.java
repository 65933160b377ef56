/*
 * Storage types as string codes "1" to "5", readable both through the public index field and
 * getOIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度成员存储类型
 */
public enum StorageTypeEnum {

	/** 存储 */
	STORAGE("1"),
	/** 动态计算 */
	DYNAMIC("2"),
	/** 共享 */
	SHARE("3"),
	/** 不共享 */
	UNSHARE("4"),
	/** 标签 */
	LABEL("5");

	public final String index;

	StorageTypeEnum(String index) {
		this.index = index;
	}

	public String getOIndex() {
		return index;
	}
}
