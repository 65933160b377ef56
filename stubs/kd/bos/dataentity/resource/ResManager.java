// Stand-in of the kd.bos platform API: localized texts; the stand-in returns the default (Chinese) text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

	private ResManager() {
	}

	/** The default text; formatted with the arguments when any are given. */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}

	/** The default text under every language. */
	public static LocaleString getLocaleString(String text, String resId, String project) {
		LocaleString localeString = new LocaleString(text);
		for (Lang lang : Lang.values()) {
			localeString.put(lang.toString(), text);
		}
		return localeString;
	}
}
