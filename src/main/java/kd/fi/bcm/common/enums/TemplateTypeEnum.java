/*
 * Template types carry an integer type and a flag marking the MSN group; the two static lists
 * split the types by that flag.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表模板类型；模板编码在同一组（微盘模板或普通模板）内唯一
 */
public enum TemplateTypeEnum {

	/** 普通模板 */
	COMMON(0, false),
	/** 微盘模板 */
	MSN(1, true);

	private final int type;

	private final boolean wp;

	TemplateTypeEnum(int type, boolean wp) {
		this.type = type;
		this.wp = wp;
	}

	public int getType() {
		return type;
	}

	public static List<Integer> getWPTypes() {
		return getTypes(true);
	}

	public static List<Integer> getCommonTemplateType() {
		return getTypes(false);
	}

	/**
	 * Keeps declaration order; a new constant joins one list by its flag with no other change.
	 */
	private static List<Integer> getTypes(boolean wp) {
		List<Integer> types = new ArrayList<>();
		for (TemplateTypeEnum t : values()) {
			if (t.wp == wp) {
				types.add(t.type);
			}
		}
		return types;
	}
}
