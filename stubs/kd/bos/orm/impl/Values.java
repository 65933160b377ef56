// Stand-in of the kd.bos platform: the lenient value conversions of DynamicObject getters, setters and filters.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

	private Values() {
	}

	/** A pk or id: a DynamicObject gives its pk; null, "" and blank give 0. */
	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = text(v).trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return new BigDecimal(s).longValueExact();
			} catch (RuntimeException e2) {
				throw new IllegalArgumentException("Not a number: \"" + s + "\"", e);
			}
		}
	}

	public static int toInt(Object v) {
		return (int) toLong(v instanceof BigDecimal ? Long.valueOf(((BigDecimal) v).longValue()) : v);
	}

	/** true, "true", "1" (and any non-zero number) are true; null, "", "0", "false" are false. */
	public static boolean toBool(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0d;
		}
		String s = text(v).trim();
		if (s.isEmpty() || "0".equals(s) || "false".equalsIgnoreCase(s)) {
			return false;
		}
		if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
			return true;
		}
		throw new IllegalArgumentException("Not a boolean: \"" + s + "\"");
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = text(v).trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** A java.util.Date (copied from a java.sql.Timestamp/Date); strings as yyyy-MM-dd[( |T)HH:mm[:ss]]; numbers as epoch millis. */
	public static Date toDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return v.getClass() == Date.class ? (Date) v : new Date(((Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (v instanceof java.time.LocalDate) {
			return java.sql.Date.valueOf((java.time.LocalDate) v);
		}
		if (v instanceof java.time.LocalDateTime) {
			return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
		}
		if (v instanceof java.time.OffsetDateTime) {
			return Date.from(((java.time.OffsetDateTime) v).toInstant());
		}
		String s = text(v).trim().replace('T', ' ');
		if (s.isEmpty()) {
			return null;
		}
		String[] patterns = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			if (s.length() == pattern.length() || pattern.endsWith("SSS") && s.length() > 19) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(pattern);
					f.setLenient(false);
					return f.parse(s);
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		throw new IllegalArgumentException("Not a date: \"" + s + "\"");
	}

	/** Text form: a multi-language value gives its current-locale text, a DynamicObject its pk, a decimal its plain form. */
	public static String text(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof String) {
			return (String) v;
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			Object pk = ((DynamicObject) v).getPkValue();
			return pk == null ? null : pk.toString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}
}
