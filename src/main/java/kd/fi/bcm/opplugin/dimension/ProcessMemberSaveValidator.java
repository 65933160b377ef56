/*
 * Process-dimension validator that adds nothing to the inherited DimensionMemberSaveValidator
 * checks.
 */
package kd.fi.bcm.opplugin.dimension;

/**
 * 流程维的保存校验
 * 
 *
 */
public class ProcessMemberSaveValidator extends DimensionMemberSaveValidator {
	
	@Override
    public void validate() {
		super.validate();
    }
}
