// Stand-in of the kd.bos platform API: data status; toString gives the stored code ("C" for checked).
package kd.bos.org.model;

public enum StatusEnum {
	Checked("C");

	private final String code;

	StatusEnum(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
