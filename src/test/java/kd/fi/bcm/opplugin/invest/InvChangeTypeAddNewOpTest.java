/*
 * Checks the change-type save operation on a batch with one valid type and three faulty ones, and
 * on a model where the user lacks permission. The setup stores a preset type, maps the bar_save
 * operation to permission item PI_SAVE, and grants PI_SAVE to the current user for the first model
 * only. An accepted type must also leave a relation type with the same number and name.
 */
package kd.fi.bcm.opplugin.invest;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class InvChangeTypeAddNewOpTest {

	/**
	 * Builds an unsaved type named "Type " plus its number; change may be null.
	 */
	private static DynamicObject changeType(DynamicObject model, String number, String change) {
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
		type.set("model", model);
		type.set("number", number);
		type.set("name", "Type " + number);
		type.set("change", change);
		return type;
	}

	private static OperationResult save(DynamicObject... types) {
		return OperationHost.execute("bcm_invchangetype", "save", types, Map.of());
	}

	/**
	 * Counts the rows of the entity that belong to the model.
	 */
	private static int count(String entity, DynamicObject model) {
		return QueryServiceHelper.query(entity, "id", new QFilter("model", "=", model.getPkValue()).toArray()).size();
	}

	@Test
	void storesChangeTypeWithRelationTypeAndRefusesBadNumbersMissingChangeOrPermission() {
		DynamicObject model = stored("bcm_model", "number", "IctaTestModel");
		// A preset type whose number ZPRE1 must not be taken again.
		stored("bcm_invchangetype", "model", model, "number", "ZPRE1", "change", "1", "ispreset", true);
		stored("bcm_oppermitem", "entity", "bcm_invchangetype", "opkey", "bar_save", "app", "bcm", "permitem", "PI_SAVE");
		// Grants the permission only in this model, which is why the model made later is refused.
		stored("bcm_funcperm", "model", model, "user", RequestContext.get().getCurrUserId(), "entity",
				"bcm_invchangetype", "permitem", "PI_SAVE");

		// CT05 is valid, _CT06 starts with an underscore, ZPRE1 repeats the preset number, and
		// CT07 has no change value.
		OperationResult result = save(changeType(model, "CT05", "1"), changeType(model, "_CT06", "1"),
				changeType(model, "ZPRE1", "1"), changeType(model, "CT07", null));
		assertEquals(1, result.getSuccessPkIds().size());
		// The messages follow batch order: first _CT06, then ZPRE1, then CT07.
		assertEquals(List.of("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
				"ZPRE1为系统默认编码,操作失败。", "合并范围变动、关联变更类型不能同时为空。"),
				result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
		// Two rows: the preset ZPRE1 and the new CT05.
		assertEquals(2, count("bcm_invchangetype", model));
		// Saving CT05 also stored a relation type with the same number and name.
		assertTrue(QueryServiceHelper.exists("bcm_invrelatype", new QFilter("model", "=", model.getPkValue())
				.and("number", "=", "CT05").and("name", "=", "Type CT05").toArray()));

		DynamicObject other = stored("bcm_model", "number", "IctaTestOther");
		// The other model has no permission grant, so the save is refused and stores nothing.
		assertEquals("您没有此操作权限。", save(changeType(other, "CT05", "1")).getAllErrorInfo().get(0).getMessage());
		assertEquals(0, count("bcm_invchangetype", other));
	}
}
