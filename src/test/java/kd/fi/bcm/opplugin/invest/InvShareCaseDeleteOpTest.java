/*
 * Deletes four share cases in one batch and checks both permission rules: the case's permission
 * class must be writable, and every investee company must be writable for the current user. The
 * helper permClass stores a class with one user row for the current user, and the helper related
 * checks whether any row of an entity still points at a case. Write permission on members is
 * granted for company C01 only, so a case tied to C02 must stay.
 */
package kd.fi.bcm.opplugin.invest;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

class InvShareCaseDeleteOpTest {

	/**
	 * Stores a permission class with one row for the current user, writable or read-only as given.
	 */
	private static DynamicObject permClass(DynamicObject model, boolean writable) {
		DynamicObject pc = BusinessDataServiceHelper.newDynamicObject("bcm_permclass");
		pc.set("model", model);
		DynamicObject row = pc.getDynamicObjectCollection("userentry").addNew();
		row.set("user", RequestContext.get().getCurrUserId());
		row.set("writable", writable);
		SaveServiceHelper.save(new DynamicObject[] { pc });
		return pc;
	}

	/**
	 * Reports whether any row of the entity still refers to the share case.
	 */
	private static boolean related(String entity, DynamicObject shareCase) {
		return QueryServiceHelper.exists(entity, new QFilter("sharecase", "=", shareCase.getPkValue()).toArray());
	}

	@Test
	void deletesWritableCaseWithItsRelationsAndRefusesReadOnlyCaseOrUnwritableCompany() {
		DynamicObject model = stored("bcm_model", "number", "IscdTestModel");
		long modelId = model.getLong("id");
		DynamicObject dim = stored("bcm_dimension", "model", model, "number", "Entity");
		DynamicObject c01 = stored("bcm_entitymembertree", "model", model, "number", "C01", "name", "一公司");
		DynamicObject c02 = stored("bcm_entitymembertree", "model", model, "number", "C02", "name", "二公司");
		// Grants write permission on C01 only; C02 has no member permission.
		stored("bcm_memberperm", "model", model, "dimension", dim, "member", c01.getLong("id"), "user",
				RequestContext.get().getCurrUserId(), "writable", true);
		DynamicObject writable = stored("bcm_invsharecase", "model", model, "number", "CASE1");
		DynamicObject readOnly = stored("bcm_invsharecase", "model", model, "number", "CASE2");
		DynamicObject withC02 = stored("bcm_invsharecase", "model", model, "number", "CASE3");
		DynamicObject writable2 = stored("bcm_invsharecase", "model", model, "number", "CASE4");
		// writable, readOnly and writable2 get permission classes; withC02 gets none.
		PermClassEntityHelper.savePermClass("bcm_invsharecase", writable.getLong("id"), modelId, permClass(model, true));
		PermClassEntityHelper.savePermClass("bcm_invsharecase", readOnly.getLong("id"), modelId, permClass(model, false));
		PermClassEntityHelper.savePermClass("bcm_invsharecase", writable2.getLong("id"), modelId, permClass(model, true));
		// writable has a C01 relation in each of the three tables, so deleting it must clear all
		// three.
		for (String entity : new String[] { "bcm_invsharerela", "bcm_invsharerela_report", "bcm_invstructuretable" }) {
			stored(entity, "model", model, "sharecase", writable, "investeecompany", c01);
		}
		// withC02's only relation is to C02, which is not writable.
		stored("bcm_invsharerela", "model", model, "sharecase", withC02, "investeecompany", c02);

		OperationResult result = OperationHost.execute("bcm_invsharecase", "delete",
				new DynamicObject[] { writable, readOnly, withC02, writable2 }, Map.of());
		// The two writable cases are deleted, in batch order.
		assertEquals(List.of(writable.getPkValue(), writable2.getPkValue()), result.getSuccessPkIds());
		// readOnly is refused because its class is not writable.
		assertEquals("无股权方案写入权限。", result.getAllErrorInfo().get(0).getMessage());
		// withC02 has no permission class but is still checked on its company; the message gives
		// C02 by number and name.
		assertEquals("股权关系被投单位C02 二公司无写入权限，不能删除。", result.getAllErrorInfo().get(1).getMessage());
		// Each related table lost the deleted case's rows.
		for (String entity : new String[] { "bcm_invsharerela", "bcm_invsharerela_report", "bcm_invstructuretable" }) {
			assertFalse(related(entity, writable), entity);
		}
		// The refused case keeps its relation.
		assertTrue(related("bcm_invsharerela", withC02));
		// Deleting a case also removes its permission-class link.
		assertFalse(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("dataid", "=", writable.getPkValue()).toArray()));
		assertFalse(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("dataid", "=", writable2.getPkValue()).toArray()));
		// The refused read-only case remains.
		assertTrue(QueryServiceHelper.exists("bcm_invsharecase", readOnly.getPkValue()));
	}
}
