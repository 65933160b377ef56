/*
 * Checks a template dimension-setting entity before it is confirmed: the view, page and area
 * entries must have their dimension, member, range and start-cell fields filled, and each area
 * range must split into two cells that ExcelUtils accepts. While the rows are walked, every chosen
 * dimension id goes into one set that is created per validate call and shared by all entities in
 * the batch. If no error has been recorded, the model's dimensions whose ids are not in that set
 * are queried and listed in one error. The area range and start cell are uppercased in place only
 * while the result is still free of errors.
 */
package kd.fi.bcm.opplugin.template;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * 模板维度设置提交校验
 */
public class TemplateDimSettingConfirmValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Set<Long> dimIds = new HashSet<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// The three entry checks run in this order and each adds to dimIds, so all of them
			// must finish before the unused-dimension query below reads the set.
			checkLessOneRowAndNotNull(dataEntity, "viewentry", ResManager.loadKDString("视点维至少需设置一个维度。", "TemplateDimSettingConfirmValidator_0", "fi-bcm-opplugin", new Object[0]), dimIds);
			checkLessOneRowAndNotNull(dataEntity, "pageentry", ResManager.loadKDString("页面维至少需设置一个维度。", "TemplateDimSettingConfirmValidator_1", "fi-bcm-opplugin", new Object[0]), dimIds);
			checkLessOneRowAndNotNull(dataEntity, "areaentry", ResManager.loadKDString("行列维至少需设置一个范围区域。", "TemplateDimSettingConfirmValidator_2", "fi-bcm-opplugin", new Object[0]), dimIds);
			// 查询模板中尚未设置的维度
			if (this.getValidateResult() != null && this.getValidateResult().isSuccess() && dimIds.size() > 0) {
				final ORM orm = ORM.create();
				QFilter q1 = new QFilter("model", "=", dataEntity.getDataEntity().getLong("model.id"));
				// Keeps the dimensions of this entity's model that no view, page, row or column
				// entry selected.
				QFilter q2 = new QFilter("id", "not in", dimIds.toArray(new Long[0]));
				QFilter[] filters = { q1, q2 };
				final DynamicObjectCollection coll = orm.query("bcm_dimension", "id,number,name,shortnumber",
						filters);
				final StringBuilder msg = new StringBuilder(ResManager.loadKDString("行列维设置中,还存在维度:", "TemplateDimSettingConfirmValidator_3", "fi-bcm-opplugin", new Object[0]));
				if (coll.size() > 0) {
					for (DynamicObject d : coll) {
						msg.append('[').append(d.getString("name")).append("]、");
					}
					// Removes the separator after the last name, so names A and B give [A]、[B]
					// followed by the not-selected text.
					msg.deleteCharAt(msg.length() - 1);
					msg.append(ResManager.loadKDString("未选择!", "TemplateDimSettingConfirmValidator_4", "fi-bcm-opplugin", new Object[0]));
					this.addErrorMessage(dataEntity, msg.toString());
				}
			}
		}
	}

	/**
	 * 校验是否至少一行维度数据：视点维度、页面维度至少设置一行维度并且成员不允许为空
	 */
	private void checkLessOneRowAndNotNull(ExtendedDataEntity dataEntity, String entryKey, String errMsg, Set<Long> dimIds) {
		DynamicObject dynaObj = dataEntity.getDataEntity();
		DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
		// Since && binds tighter than ||, this error is added when the entry is null or when the
		// area entry is empty; otherwise the rows are walked below.
		if (entry == null || entry.size() <= 0 && "areaentry".equals(entryKey)) {
			this.addErrorMessage(dataEntity, errMsg);
		} else {
			for (DynamicObject row : entry) {
				switch (entryKey) {
				case "viewentry":
					// A view member counts as set if either the viewmemb object or its viewmemb_Id
					// value is present.
					if (row.get("viewdimension") == null) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("视点维设置中第%s行维度不能为空。", "TemplateDimSettingConfirmValidator_5", "fi-bcm-opplugin", new Object[0]),
								row.getInt("seq")));
					} else if (row.get("viewmemb") == null && row.get("viewmemb_Id") == null) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("视点维设置中第%s行维度成员不能为空。", "TemplateDimSettingConfirmValidator_7", "fi-bcm-opplugin", new Object[0]),
								row.getInt("seq")));
					}
					// The dimension id is collected whenever the dimension is set, even if the
					// member check above failed.
					collectDimIds(t -> t.get("viewdimension") != null, dimIds, row, "viewdimension", "viewdimension",
							false);
					break;
				case "pageentry":
					if (row.get("pagedimension") == null) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("页面维设置中第%s行维度不能为空。", "TemplateDimSettingConfirmValidator_8", "fi-bcm-opplugin", new Object[0]), row.getInt("seq")));
					} else if (row.get("pagememb") == null || row.getDynamicObjectCollection("pagememb").size() == 0) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("页面维设置中第%s行维度成员不能为空。", "TemplateDimSettingConfirmValidator_6", "fi-bcm-opplugin", new Object[0]), row.getInt("seq")));
					}
					collectDimIds(t -> t.get("pagedimension") != null, dimIds, row, "pagedimension", "pagedimension", false);
					break;
				case "areaentry":
					// Row and column dimensions are multi-select collections; an empty row set and
					// an empty column set report the same message, and only the first failing
					// check in this chain is reported for a row.
					if (row.get("rowdim") == null || row.getDynamicObjectCollection("rowdim").size() == 0) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行列维设置中第%s行维度不能为空。", "TemplateDimSettingConfirmValidator_9", "fi-bcm-opplugin", new Object[0]), row.getInt("seq")));
					} else if (row.get("coldim") == null || row.getDynamicObjectCollection("coldim").size() == 0) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行列维设置中第%s行维度不能为空。", "TemplateDimSettingConfirmValidator_9", "fi-bcm-opplugin", new Object[0]), row.getInt("seq")));
					} else if (StringUtils.isEmpty(row.getString("arearange"))) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行列维设置中第%s行区域范围不能为空。", "TemplateDimSettingConfirmValidator_10", "fi-bcm-opplugin", new Object[0]),
								row.getInt("seq")));
					} else if (StringUtils.isEmpty(row.getString("startpoint"))) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行列维设置中第%s行数据开始单元格位置不能为空。", "TemplateDimSettingConfirmValidator_11", "fi-bcm-opplugin", new Object[0]),
								row.getInt("seq")));
					}
					// Each multi-select item holds the dimension under FBasedataId, so row and
					// column dimensions are both read through that key.
					collectDimIds(t -> t.get("rowdim") != null && t.getDynamicObjectCollection("rowdim").size() > 0,
							dimIds, row, "rowdim", "FBasedataId", true);
					collectDimIds(t -> t.get("coldim") != null && t.getDynamicObjectCollection("coldim").size() > 0,
							dimIds, row, "coldim", "FBasedataId", true);
					// Runs on every area row, even one that already failed a check above.
					checkAreaRangeValidata(dataEntity, row);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 校验区域范围是否正确
	 * 
	 * @param dataEntity
	 * @param row
	 */
	private void checkAreaRangeValidata(ExtendedDataEntity dataEntity, DynamicObject row) {
		String areaRange = row.getString("arearange");
		String startPoint = row.getString("startpoint");
		// A range such as A1:D10 splits into A1 and D10; a value without exactly one colon, such
		// as A1 or an empty string, fails the length check.
		String[] split = areaRange.split(":");
		if (split.length != 2) {
			this.addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("第%d行区域范围设置错误。请在行列维设置中至少包含开始和结束单元格位置。", "TemplateDimSettingConfirmValidator_12", "fi-bcm-opplugin", new Object[0]),
							row.getInt("seq")));
		} else {
			// A non-empty string from ExcelUtils is the reason the cells are invalid and is
			// inserted into the error.
			String msg = ExcelUtils.checkPosValidata(split[0], split[1], startPoint);
			if (msg.length() > 0) {
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("行列维设置中第%d行区域范围设置错误,%s", "TemplateDimSettingConfirmValidator_13", "fi-bcm-opplugin", new Object[0]),
								row.getInt("seq"), msg));
			}
		}
		// This checks the whole validation result, so an error from any earlier row or entity also
		// leaves the values unchanged; Locale.ENGLISH keeps the uppercasing independent of the
		// server's default locale.
		if (this.getValidateResult().isSuccess()) {
			// 没有校验错误，将字母改为大写
			row.set("arearange", areaRange.toUpperCase(Locale.ENGLISH));
			row.set("startpoint", startPoint.toUpperCase(Locale.ENGLISH));
		}
	}

	/**
	 * Adds dimension ids to the shared set: for multi-select fields each item's itemKey object
	 * supplies the id, otherwise the colKey object itself does; the predicate skips rows where the
	 * field is unset.
	 */
	private void collectDimIds(Predicate<DynamicObject> p, Set<Long> ids, DynamicObject row, String colKey,
			String itemKey, boolean isMultiSelected) {
		if (isMultiSelected) {
			if (p.test(row)) {
				DynamicObjectCollection tempColl = row.getDynamicObjectCollection(colKey);
				for (DynamicObject d : tempColl) {
					ids.add(d.getDynamicObject(itemKey).getLong("id"));
				}
			}
		} else {
			if (p.test(row)) {
				ids.add(row.getDynamicObject(colKey).getLong("id"));
			}
		}
	}

	/**
	 * 获取实体标识
	 */
	@Override
	public String getEntityKey() {
		// Ties this validator to the bcm_template_dimsetting entity.
		return "bcm_template_dimsetting";
	}
}
