/*
 * Applies only the inherited dimension member checks and adds nothing.
 */
package kd.fi.bcm.opplugin.dimension;

/**审计线索成员保存校验器*/
public class AudittrialMemberSaveValidator extends DimensionMemberSaveValidator {
	@Override
	public void validate() {
		super.validate();
	}
}
