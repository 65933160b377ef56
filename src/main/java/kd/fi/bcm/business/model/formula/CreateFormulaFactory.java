package kd.fi.bcm.business.model.formula;

import kd.fi.bcm.business.model.FormulaModel;

/**
 * 集成公式工厂
 */
public class CreateFormulaFactory {

	/**
	 * 解析数据来源公式文本
	 */
	public static FormulaModel getFormula(String datafrom) {
		throw new UnsupportedOperationException("CreateFormulaFactory.getFormula: implemented with its job");
	}
}
