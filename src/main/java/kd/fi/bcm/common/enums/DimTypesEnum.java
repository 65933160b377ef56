/*
 * Preset dimension numbers, each read through getNumber; include tests membership ignoring case.
 */
package kd.fi.bcm.common.enums;

/**
 * 预置维度，以维度编码区分
 */
public enum DimTypesEnum {

	ENTITY("Entity"),
	ACCOUNT("Account"),
	YEAR("Year"),
	PERIOD("Period"),
	SCENARIO("Scenario"),
	CURRENCY("Currency"),
	PROCESS("Process"),
	AUDITTRAIL("AuditTrail"),
	CHANGETYPE("ChangeType"),
	/**
	 * The constant name differs from its number "InternalCompany"; look it up by number, not by
	 * name.
	 */
	INTERCOMPANY("InternalCompany"),
	MULTIGAAP("MultiGAAP"),
	DATASORT("DataSort"),
	MYCOMPANY("MyCompany"),
	VERSION("Version");

	private final String number;

	DimTypesEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * True when the number is that of a preset dimension, ignoring case.
	 */
	public static boolean include(String number) {
		// Linear scan of all constants; a null number matches none and gives false.
		for (DimTypesEnum type : values()) {
			if (type.number.equalsIgnoreCase(number)) {
				return true;
			}
		}
		return false;
	}
}
