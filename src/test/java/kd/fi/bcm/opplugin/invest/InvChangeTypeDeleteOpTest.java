/*
 * Deletes two change types in one batch and checks that one whose relation type is referenced by
 * an elimination template stays, with its relation type, while the other goes together with its
 * own relation type. The helper relaType finds a relation type by model and number.
 */
package kd.fi.bcm.opplugin.invest;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvChangeTypeDeleteOpTest {

	/**
	 * Returns the id row of the matching relation type, or null when none exists.
	 */
	private static DynamicObject relaType(DynamicObject model, String number) {
		return QueryServiceHelper.queryOne("bcm_invrelatype", "id",
				new QFilter("model", "=", model.getPkValue()).and("number", "=", number).toArray());
	}

	@Test
	void deletesChangeTypeWithItsRelationTypeAndRefusesReferencedOne() {
		DynamicObject model = stored("bcm_model", "number", "IctdTestModel");
		DynamicObject purchase = stored("bcm_invchangetype", "model", model, "number", "CT01", "name", "Purchase", "change", "1");
		DynamicObject sale = stored("bcm_invchangetype", "model", model, "number", "CT02", "name", "Sale", "change", "2");
		// Relation types are paired with change types by the same number.
		stored("bcm_invrelatype", "model", model, "number", "CT01", "name", "Purchase");
		stored("bcm_invrelatype", "model", model, "number", "CT02", "name", "Sale");
		// The template references CT02's relation type, which should block deleting the Sale type.
		stored("bcm_invelimtemplate", "model", model, "billno", "T01", "invrelatypebase", relaType(model, "CT02").get("id"));

		OperationResult result = OperationHost.execute("bcm_invchangetype", "delete", new DynamicObject[] { purchase, sale }, Map.of());
		// Only the unreferenced type is reported as deleted.
		assertEquals(List.of(purchase.getPkValue()), result.getSuccessPkIds());
		// The refusal names the referencing entity and its field invrelatypebase.
		assertEquals("“Investment elimination template”的字段“invrelatypebase”引用了此数据，不能被删除。",
				result.getAllErrorInfo().get(0).getMessage());
		// Deleting CT01 also removed its relation type.
		assertEquals(null, relaType(model, "CT01"));
		// Both halves of the CT02 pair remain.
		assertTrue(relaType(model, "CT02") != null && QueryServiceHelper.exists("bcm_invchangetype", sale.getPkValue()));
		assertFalse(QueryServiceHelper.exists("bcm_invchangetype", purchase.getPkValue()));
	}
}
