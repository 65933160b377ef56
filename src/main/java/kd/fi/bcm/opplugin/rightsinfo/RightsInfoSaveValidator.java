/*
 * Validator for the rights-info save; validate adds no error messages.
 */
package kd.fi.bcm.opplugin.rightsinfo;

import kd.bos.entity.validate.AbstractValidator;

public class RightsInfoSaveValidator extends AbstractValidator {
	public void validate() {
	}
}
