package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 调整分录校验器
 */
public class DynamicValidator {

	/**
	 * 情景与版本校验
	 */
	public static class AdjustSceneVersionValidator extends AbstractValidator {
		@Override
		public void validate() {
			throw new UnsupportedOperationException("DynamicValidator.AdjustSceneVersionValidator.validate: implemented with its job");
		}
	}

	/**
	 * 调整分录数据不为空
	 */
	public static class AdjustCheckDataNotNullValidator extends AbstractValidator {
		@Override
		public void validate() {
			throw new UnsupportedOperationException("DynamicValidator.AdjustCheckDataNotNullValidator.validate: implemented with its job");
		}
	}

	/**
	 * 写入权限校验
	 */
	public static class AdjustCheckPermValidator extends AbstractValidator {
		@Override
		public void validate() {
			throw new UnsupportedOperationException("DynamicValidator.AdjustCheckPermValidator.validate: implemented with its job");
		}
	}

	/**
	 * 维度成员校验
	 */
	public static class AdjustCheckDimMemValidator extends AbstractValidator {
		@Override
		public void validate() {
			throw new UnsupportedOperationException("DynamicValidator.AdjustCheckDimMemValidator.validate: implemented with its job");
		}
	}
}
