/*
 * Rule-dimension validator that adds nothing to the inherited DimensionMemberSaveValidator checks,
 * and is also registered by ProjectMemberSaveOp.
 */
package kd.fi.bcm.opplugin.dimension;

/**
 * 规则维的保存校验
 * 
 *
 */
public class RuleMemberSaveValidator extends DimensionMemberSaveValidator {
	
	@Override
    public void validate() {
		super.validate();
    }
}
