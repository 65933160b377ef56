/*
 * Holds the validators that checkAdjustByValidator runs on adjustments. They check that an
 * adjustment is in the current scene, that its row fields are filled, that the user has write
 * permission on the row orgs, and that the row members belong to the model. Each reads the
 * adjustments from getDataEntities. The row checks reload the stored detail rows by adjustment id
 * through AdjustOperationThreadHelper.loadEntries. Every error is prefixed with the adjustment's
 * number, and the scene check needs the context to be AdjustmentServiceHelper's ValidatorContext.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper.ValidatorContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 调整分录校验器：run by AdjustmentServiceHelper.checkAdjustByValidator over bcm_rptadjust, with its
 * ValidatorContext; the row checks look at the detail rows (bcm_rptadjustdata).
 */
public class DynamicValidator {

	private static final String PROJECT = "fi-bcm-business";

	/**
	 * These are the row fields whose members AdjustCheckDimMemValidator checks.
	 */
	private static final String[] MEMBER_FIELDS = { "entity", "account", "currency" };

	private static List<DynamicObject> rows(ExtendedDataEntity adjust) {
		return AdjustOperationThreadHelper.loadEntries(adjust.getDataEntity().getLong("id"), true);
	}

	private static String message(String text, String key, ExtendedDataEntity adjust, Object... args) {
		// The adjustment number, a full-width colon, then the localized text formatted with args.
		return adjust.getDataEntity().getString("number") + "："
				+ String.format(ResManager.loadKDString(text, key, PROJECT), args);
	}

	/**
	 * 情景校验：调整分录属于当前情景
	 */
	public static class AdjustSceneVersionValidator extends AbstractValidator {
		@Override
		public void validate() {
			// The cast needs the ValidatorContext; if the scenario was never set it is 0, so any
			// adjustment with a nonzero scene id fails.
			long sceneId = ((ValidatorContext) getValidateContext()).getScenarioId();
			for (ExtendedDataEntity adjust : getDataEntities()) {
				if (adjust.getDataEntity().getLong("scene.id") != sceneId) {
					addErrorMessage(adjust, message("调整分录不属于当前情景。", "DynamicValidator_0", adjust));
				}
			}
		}
	}

	/**
	 * 明细行数据不为空：组织、科目和币别
	 */
	public static class AdjustCheckDataNotNullValidator extends AbstractValidator {
		@Override
		public void validate() {
			for (ExtendedDataEntity adjust : getDataEntities()) {
				List<DynamicObject> rows = rows(adjust);
				for (int i = 0; i < rows.size(); i++) {
					DynamicObject row = rows.get(i);
					if (row.getDynamicObject("entity") == null || row.getDynamicObject("account") == null
							|| row.getDynamicObject("currency") == null) {
						// Only the first incomplete row of each adjustment is reported, numbered
						// from 1, so the third row shows as 3.
						addErrorMessage(adjust, message("第%d行的组织、科目和币别不能为空。", "DynamicValidator_1", adjust, i + 1));
						break;
					}
				}
			}
		}
	}

	/**
	 * 写入权限校验：当前用户对明细行的每个组织有写入权限
	 */
	public static class AdjustCheckPermValidator extends AbstractValidator {
		@Override
		public void validate() {
			for (ExtendedDataEntity adjust : getDataEntities()) {
				long modelId = adjust.getDataEntity().getLong("model.id");
				Long entityDimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
				PermissionService permission = PermissionServiceImpl.getInstance(modelId);
				// Records each org id once per adjustment, so permission is checked and reported
				// only once per org.
				Set<Long> checked = new HashSet<>();
				for (DynamicObject row : rows(adjust)) {
					DynamicObject org = row.getDynamicObject("entity");
					if (org != null && checked.add(org.getLong("id"))
							&& (entityDimId == null || !permission.hasWritePerm(entityDimId, org.getLong("id")))) {
						addErrorMessage(adjust, message("没有组织%s的写入权限。", "DynamicValidator_2", adjust,
								org.getString("number")));
					}
				}
			}
		}
	}

	/**
	 * 维度成员校验：明细行的组织、科目和币别是当前体系的明细成员
	 */
	public static class AdjustCheckDimMemValidator extends AbstractValidator {
		@Override
		public void validate() {
			for (ExtendedDataEntity adjust : getDataEntities()) {
				long modelId = adjust.getDataEntity().getLong("model.id");
				List<DynamicObject> rows = rows(adjust);
				for (int i = 0; i < rows.size(); i++) {
					for (String field : MEMBER_FIELDS) {
						DynamicObject member = rows.get(i).getDynamicObject(field);
						// A member fails if it belongs to another model or is not a leaf; each
						// field is reported on its own, so one row can give up to three errors.
						if (member != null && (member.getLong("model.id") != modelId || !member.getBoolean("isleaf"))) {
							addErrorMessage(adjust, message("第%1$d行的成员%2$s不是当前体系的明细成员。", "DynamicValidator_3",
									adjust, i + 1, member.getString("number")));
						}
					}
				}
			}
		}
	}
}
