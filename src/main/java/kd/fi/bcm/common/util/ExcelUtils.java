package kd.fi.bcm.common.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表格区域工具
 */
public class ExcelUtils {

	/**
	 * Letters, then a row from 1 up; "A0" and "A01" do not match.
	 */
	private static final Pattern CELL_PATTERN = Pattern.compile("^([A-Z]+)([1-9][0-9]*)$");

	private static final String APP = "fi-bcm-common";

	private ExcelUtils() {
	}

	/**
	 * Checks an area such as "A1" to "D10" and its data start cell, ignoring case: each must be a cell
	 * address, the start must not lie right of or below the end, and the start cell must lie inside the area.
	 * Returns "" when all hold, otherwise the first failure.
	 */
	public static String checkPosValidata(String rangeStart, String rangeEnd, String startPoint) {
		// The check order decides which message wins: start, end, their order, then the data start
		// cell.
		int[] start = parseCell(rangeStart);
		if (start == null) {
			return String.format(ResManager.loadKDString("开始单元格位置“%s”不正确。", "ExcelUtils_0", APP), nvl(rangeStart));
		}
		int[] end = parseCell(rangeEnd);
		if (end == null) {
			return String.format(ResManager.loadKDString("结束单元格位置“%s”不正确。", "ExcelUtils_1", APP), nvl(rangeEnd));
		}
		// Column and row are each compared: "D1" to "A10" fails because D lies right of A.
		if (start[0] > end[0] || start[1] > end[1]) {
			return ResManager.loadKDString("开始单元格不能在结束单元格之后。", "ExcelUtils_2", APP);
		}
		int[] point = parseCell(startPoint);
		if (point == null) {
			return String.format(ResManager.loadKDString("数据起始位置“%s”不正确。", "ExcelUtils_3", APP), nvl(startPoint));
		}
		if (point[0] < start[0] || point[0] > end[0] || point[1] < start[1] || point[1] > end[1]) {
			return ResManager.loadKDString("数据起始位置不在区域范围内。", "ExcelUtils_4", APP);
		}
		return "";
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/**
	 * {column, row}, both one-based, of a cell address such as "AB12"; null when it is not one.
	 */
	private static int[] parseCell(String cell) {
		if (cell == null) {
			return null;
		}
		// Surrounding spaces and lower case are accepted: " b3" reads as {2, 3}.
		Matcher matcher = CELL_PATTERN.matcher(cell.trim().toUpperCase(Locale.ENGLISH));
		// At most three letters and seven digits keep both numbers within int; "ZZZ" is column
		// 18278.
		if (!matcher.matches() || matcher.group(1).length() > 3 || matcher.group(2).length() > 7) {
			return null;
		}
		int col = 0;
		for (char c : matcher.group(1).toCharArray()) {
			// Base 26 with no zero digit: "AB" is 1*26 + 2 = 28.
			col = col * 26 + (c - 'A' + 1);
		}
		return new int[] { col, Integer.parseInt(matcher.group(2)) };
	}
}
