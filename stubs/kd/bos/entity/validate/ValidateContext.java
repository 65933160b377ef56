// Stand-in of the kd.bos platform API: what validators of one operation share: the entity type and the results.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

	private final MainEntityType subEntityType;
	private final ValidateResult validateResults;

	public ValidateContext(MainEntityType subEntityType, ValidateResult validateResults) {
		this.subEntityType = subEntityType;
		this.validateResults = validateResults;
	}

	public MainEntityType getSubEntityType() {
		return subEntityType;
	}

	public ValidateResult getValidateResults() {
		return validateResults;
	}
}
