package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 检核相关常量
 */
public class CheckConstant {

	/**
	 * Field keys of the six user-defined dimensions, zero-based: element N-1 belongs to the dimension whose
	 * fieldmapped is "dimN". Used as the sign of a check-template scope row and as the field prefix on the
	 * adjustment setting.
	 */
	public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(Arrays.asList(
			"userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"));

	/** 抵销检核中的自定义维度字段，与 PRESET_DIMFIELDS 一一对应 */
	public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(Arrays.asList(
			"elimuserdefined1", "elimuserdefined2", "elimuserdefined3", "elimuserdefined4", "elimuserdefined5",
			"elimuserdefined6"));

	/**
	 * Both lists are unmodifiable, so add or set throws. The same index pairs an elimination field
	 * with its dimension field.
	 */
	private CheckConstant() {
	}
}
