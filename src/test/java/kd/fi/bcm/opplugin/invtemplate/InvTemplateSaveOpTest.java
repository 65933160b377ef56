/*
 * Checks the elimination-template save operation on a batch of six templates of which only one
 * passes. The static helpers model and row, also used by InvSheetTplEntrySaveOpTest, build a model
 * with the needed dimensions and a fully filled entry row, with fields blanked on request. Each
 * faulty template breaks one rule, and the messages come back in batch order.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class InvTemplateSaveOpTest {

	/** A model with data sort, a ChangeType dimension and the user-defined dimension Product in slot dim1. */
	static DynamicObject model(String number) {
		DynamicObject model = stored("bcm_model", "number", number, "isspptdatasort", true);
		// ChangeType uses the change-type member tree that row draws its changetype from.
		stored("bcm_dimension", "model", model, "number", "ChangeType", "membermodel", "bcm_changetypemembertree");
		// Product is mapped to dim1, which is why row fills userdefine1 and why that field is
		// reported by the name Product.
		stored("bcm_dimension", "model", model, "number", "Product", "membermodel", "bcm_userdefinedmembertree", "fieldmapped", "dim1");
		return model;
	}

	/** A row filling change type, data sort and Product, but for the fields named in empty. */
	static void row(DynamicObject tpl, String entitycomb, String... empty) {
		DynamicObject row = tpl.getDynamicObjectCollection("invelimtplentry").addNew();
		row.set("changetype", stored("bcm_changetypemembertree", "number", "CT1"));
		row.set("datasource", stored("bcm_datasortmembertree", "number", "DS1"));
		row.set("userdefine1", stored("bcm_userdefinedmembertree", "number", "P1"));
		// Leaves entitycomb unset when null, as the sheet-entry helper passes.
		if (entitycomb != null) {
			row.set("entitycomb", entitycomb);
		}
		// Blanks fields only after all are filled, so a field named in empty is always null.
		for (String field : empty) {
			row.set(field, null);
		}
	}

	/**
	 * Builds an unsaved template with no rows and the given relation type.
	 */
	private static DynamicObject template(DynamicObject model, String billno, Object relaType) {
		DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
		tpl.set("model", model);
		tpl.set("billno", billno);
		tpl.set("invrelatypebase", relaType);
		return tpl;
	}

	@Test
	void storesTemplateAndRefusesRepeatedNumberNoRowsMissingDimensionsAdjustmentEntitiesOrRelationType() {
		DynamicObject model = model("IetsTestModel");
		DynamicObject relaType = stored("bcm_invrelatype", "model", model, "number", "CT01");
		DynamicObject gone = stored("bcm_invrelatype", "model", model, "number", "CT02");
		// T01 is stored directly so that a later T01 repeats its number.
		stored("bcm_invelimtemplate", "model", model, "billno", "T01", "invrelatypebase", relaType);
		DynamicObject good = template(model, "T02", relaType);
		row(good, "1");
		DynamicObject repeated = template(model, "T01", relaType);
		DynamicObject missing = template(model, "T03", relaType);
		row(missing, "1");
		// Row 2 lacks change type and Product, which gives two messages for one template.
		row(missing, "1", "changetype", "userdefine1");
		DynamicObject adjustment = template(model, "T04", relaType);
		adjustment.set("adjustment", true);
		// An adjustment template with entitycomb "2" is refused for its organisation field.
		row(adjustment, "2");
		DynamicObject deletedType = template(model, "T05", gone);
		row(deletedType, "1");
		// The relation type is deleted after T05 already refers to it.
		DeleteServiceHelper.delete("bcm_invrelatype", new QFilter("id", "=", gone.getPkValue()).toArray());

		OperationResult result = OperationHost.execute("bcm_invelimtemplate", "save", new DynamicObject[] { good, repeated,
				template(model, "T06", relaType), missing, adjustment, deletedType }, Map.of());
		assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
		// Six messages for five failing templates, in batch order: T01, T06, two for T03 row 2,
		// T04 and T05.
		assertEquals(List.of("\"单据编号\"已存在，请修改。", "请至少填写一行投资抵销分录。", "请填写“投资抵销分录”第2行“变动类型”字段",
				"请填写“投资抵销分录”第2行“Product”字段", "调整类模板，第1行“组织”字段只能选择投资单位", "持股比例类型为空或已被删除，请重新选择。"),
				result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
		// T02 was stored with its single entry row.
		assertEquals(1, QueryServiceHelper.query("bcm_invelimtemplate", "invelimtplentry.id",
				new QFilter("billno", "=", "T02").and("model", "=", model.getPkValue()).toArray()).size());
	}
}
