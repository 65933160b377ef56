package kd.fi.bcm.business.adjust.convert;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整分录重新计算汇差
 */
public class AdjustRateDiffCreateService {

	private final Long modelId;
	private final long sceneId;
	private final Long yearId;
	private final Long periodId;

	public AdjustRateDiffCreateService(Long modelId, long sceneId, Long yearId, Long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearId = yearId;
		this.periodId = periodId;
	}

	/**
	 * 由调整分录行生成新的币种差额行与汇率差额行（bcm_rptadjustdata）
	 */
	public Collection<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean multipleCurrency) {
		throw new UnsupportedOperationException(
				"AdjustRateDiffCreateService.createRateDiffSingleElim: implemented with its job");
	}
}
