/*
 * Project-dimension validator that adds nothing to the inherited DimensionMemberSaveValidator
 * checks.
 */
package kd.fi.bcm.opplugin.dimension;

/**
 * 项目维的保存校验
 * 
 *
 */
public class ProjectMemberSaveValidator extends DimensionMemberSaveValidator {
	
	@Override
    public void validate() {
		super.validate();
    }
}
