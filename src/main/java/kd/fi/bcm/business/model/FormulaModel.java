/*
 * One executable integration formula: called with a parameter map, it returns the computed value.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

/**
 * 可执行的集成公式
 */
public interface FormulaModel {

	Object excute(Map<String, Object> param);
}
