/*
 * Turns a data-source formula text into a FormulaModel by recursive descent. sum handles + and -,
 * product handles * and /, and factor handles unary minus, parentheses and numbers. Each parse
 * step returns a tree of lambdas built once, so running the formula only walks the closures. The
 * param map is passed along, but no node reads it.
 */
package kd.fi.bcm.business.model.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.FormulaModel;

/**
 * 集成公式工厂
 */
public class CreateFormulaFactory {

	private static final String PROJECT = "fi-bcm-business";

	/**
	 * 解析数据来源公式文本: decimal numbers, + - * /, unary minus and parentheses; the formula evaluates to a
	 * BigDecimal (an empty text to null). A malformed text is refused here, a division by zero when it runs.
	 */
	public static FormulaModel getFormula(String datafrom) {
		// Blank or null text gives a formula that always returns null.
		if (datafrom == null || datafrom.trim().isEmpty()) {
			return param -> null;
		}
		Parser parser = new Parser(datafrom);
		FormulaModel formula = parser.sum();
		// Parsing stops at the first character no rule accepts, so leftover text such as the
		// closing bracket in 3) marks the formula as malformed.
		if (parser.pos < parser.text.length()) {
			throw parser.error();
		}
		return formula;
	}

	private static BigDecimal value(FormulaModel formula, Map<String, Object> param) {
		return (BigDecimal) formula.excute(param);
	}

	private static final class Parser {
		private final String source;
		private final String text;
		private int pos;

		Parser(String source) {
			this.source = source;
			// All whitespace is removed first, so 1 2 parses as 12; error messages still quote the
			// unmodified source text.
			this.text = source.replaceAll("\\s", "");
		}

		FormulaModel sum() {
			FormulaModel left = product();
			while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				FormulaModel l = left;
				// Subtraction is parsed as adding the negated right operand, so 5-3-1 becomes
				// (5+(-3))+(-1) = 1 and left-to-right order holds.
				FormulaModel r = text.charAt(pos++) == '+' ? product() : negate(product());
				left = param -> value(l, param).add(value(r, param));
			}
			return left;
		}

		FormulaModel product() {
			FormulaModel left = factor();
			while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
				FormulaModel l = left;
				boolean divide = text.charAt(pos++) == '/';
				FormulaModel r = factor();
				left = !divide ? param -> value(l, param).multiply(value(r, param)) : param -> {
					BigDecimal divisor = value(r, param);
					if (divisor.signum() == 0) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("集成公式“%s”除数为零。", "CreateFormulaFactory_1", PROJECT), source));
					}
					// Division rounds to 34 significant digits (DECIMAL128), so 1/3 gives
					// 0.3333333333333333333333333333333333 instead of throwing for a
					// non-terminating quotient.
					return value(l, param).divide(divisor, MathContext.DECIMAL128);
				};
			}
			return left;
		}

		FormulaModel factor() {
			if (pos < text.length() && text.charAt(pos) == '-') {
				pos++;
				// Unary minus recurses into factor, so --2 evaluates to 2 and 2*-3 to -6.
				return negate(factor());
			}
			if (pos < text.length() && text.charAt(pos) == '(') {
				pos++;
				FormulaModel inner = sum();
				if (pos >= text.length() || text.charAt(pos++) != ')') {
					throw error();
				}
				return inner;
			}
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			try {
				// An empty run, or one with two dots such as 1.2.3, makes BigDecimal throw, and
				// this is reported as a malformed formula.
				BigDecimal number = new BigDecimal(text.substring(start, pos));
				return param -> number;
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private static FormulaModel negate(FormulaModel f) {
			return param -> value(f, param).negate();
		}

		KDBizException error() {
			return new KDBizException(
					String.format(ResManager.loadKDString("集成公式“%s”有误。", "CreateFormulaFactory_0", PROJECT), source));
		}
	}
}
