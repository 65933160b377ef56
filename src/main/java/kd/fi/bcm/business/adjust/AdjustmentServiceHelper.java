package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 调整分录服务
 */
public class AdjustmentServiceHelper {

	/**
	 * 在操作流程之外对调整分录（bcm_rptadjust）执行一组校验器；configurer 设置结果、操作编码、情景并添加校验器。
	 * 返回结果的 getSuccessPkIds() 为通过校验的 id，每个失败一条错误（pk 为调整分录 id）。
	 */
	public static OperationResult checkAdjustByValidator(Long modelId, List<Long> adjustIds,
			Consumer<ValidatorArgs> configurer) {
		throw new UnsupportedOperationException("AdjustmentServiceHelper.checkAdjustByValidator: implemented with its job");
	}

	/**
	 * 单个调整分录失败时的提示信息
	 */
	public static String toString_Adj(Throwable ex) {
		throw new UnsupportedOperationException("AdjustmentServiceHelper.toString_Adj: implemented with its job");
	}

	/**
	 * 调整分录补充新维度：体系下已有的调整分录行把新维度（fieldmapped 对应的字段）设为不区分成员
	 */
	public static void updateAdjust2AddDim(long modelId, long dimId, String fieldmapped, long noneMemberId,
			String memberTreeEntity) {
		throw new UnsupportedOperationException("AdjustmentServiceHelper.updateAdjust2AddDim: implemented with its job");
	}

	/**
	 * checkAdjustByValidator 的校验参数
	 */
	public static class ValidatorArgs {
		private OperationResult validateResult;
		private String operationKey;
		private final ValidatorContext ctx = new ValidatorContext();
		private final List<AbstractValidator> validators = new ArrayList<>(4);

		public void setValidateResult(OperationResult validateResult) {
			this.validateResult = validateResult;
		}

		public void setOperationKey(String operationKey) {
			this.operationKey = operationKey;
		}

		public ValidatorContext getCtx() {
			return ctx;
		}

		public void addValidator(AbstractValidator validator) {
			validators.add(validator);
		}
	}

	/**
	 * 校验上下文
	 */
	public static class ValidatorContext {
		private long scenarioId;

		public void setScenarioId(long scenarioId) {
			this.scenarioId = scenarioId;
		}
	}
}
