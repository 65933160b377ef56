// Stand-in of the kd.bos platform API: the languages of multi-language texts.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US
}
