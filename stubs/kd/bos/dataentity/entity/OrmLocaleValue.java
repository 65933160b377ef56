// Stand-in of the kd.bos platform API: the value of a multi-language text field (stored as the current locale's text).
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	private boolean modified;

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String text) {
		super(text);
		modified = false;
	}

	public OrmLocaleValue(Map<String, String> texts) {
		putAll(texts);
	}

	public void setItem(String localeId, String text) {
		put(localeId, text);
	}

	@Override
	public String put(String key, String value) {
		modified = true;
		return super.put(key, value);
	}

	/** True once the value was changed in place (setItem/put). */
	public boolean isModified() {
		return modified;
	}

	public void clearModified() {
		modified = false;
	}
}
