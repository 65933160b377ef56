// Stand-in of the kd.bos platform API: a text per locale id (zh_CN, zh_TW, en_US, ...).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/** The locale of the current user in this stand-in. */
	public static final String CURRENT_LOCALE = "zh_CN";

	public LocaleString() {
	}

	/** A text for the current locale. */
	public LocaleString(String text) {
		put(CURRENT_LOCALE, text);
	}

	/** The current locale's text, else the first non-empty text, else "". */
	public String getLocaleValue() {
		String text = get(CURRENT_LOCALE);
		if (text != null && !text.isEmpty()) {
			return text;
		}
		for (Map.Entry<String, String> e : entrySet()) {
			if (e.getValue() != null && !e.getValue().isEmpty()) {
				return e.getValue();
			}
		}
		return text == null ? "" : text;
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
