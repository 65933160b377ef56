/*
 * Delete validator whose validate body is empty, so it adds no error messages.
 */
package kd.fi.bcm.opplugin.invtemplate;

import kd.bos.entity.validate.AbstractValidator;

public class InvTempDeleteValidator extends AbstractValidator {
    public InvTempDeleteValidator() {
    }

    public void validate() {
    }
}
