/*
 * Runs the model delete operation on three models in one call and checks the outcome for each
 * model. The current user administers two of them. One has a report entity and is refused, and one
 * without permission is also refused. The third is deleted along with its dimension, members,
 * check template, permission rows and OLAP cube. A second call then deletes the unpermitted model
 * once the user is an application administrator and appnumber is passed.
 */
package kd.fi.bcm.opplugin.dimension;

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
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ModelDeleteOpTest {

	/**
	 * Grants the current user permission on the model by storing a bcm_modelperm row with the user
	 * in its entry.
	 */
	static void administer(DynamicObject model) {
		DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
		perm.set("model", model);
		perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
		SaveServiceHelper.save(new DynamicObject[] { perm });
	}

	/**
	 * Also imported by ModelForceDeleteOpTest.
	 */
	static boolean exists(String entity, Object modelId) {
		return QueryServiceHelper.exists(entity, new QFilter("model", "=", modelId).toArray());
	}

	private static OperationResult delete(Map<String, String> variables, DynamicObject... models) {
		return OperationHost.execute("bcm_model", "delete", models, variables);
	}

	@Test
	void deletesAdministeredModelWithItsDataAndRefusesReportsOrNoPermission() {
		DynamicObject kept = stored("bcm_model", "number", "MdoTestKept", "name", "有报表");
		DynamicObject gone = stored("bcm_model", "number", "MdoTestGone", "name", "可删除");
		DynamicObject other = stored("bcm_model", "number", "MdoTestOther", "name", "无权限");
		administer(kept);
		administer(gone);
		stored("bcm_reportentity", "model", kept);
		DynamicObject dim = stored("bcm_dimension", "model", gone, "number", "Cust", "membermodel",
				"bcm_userdefinedmembertree");
		DynamicObject member = stored("bcm_userdefinedmember", "model", gone, "dimension", dim, "number", "Cust");
		stored("bcm_userdefinedmembertree", "model", gone, "dimension", dim, "member", member, "number", "Cust");
		stored("bcm_checktmpl", "model", gone);
		OlapServer.createDimension("MdoTestGone", "Cust", "CU");

		// Errors follow the input order: the report model comes first, the unpermitted one second.
		OperationResult result = delete(Map.of(), kept, gone, other);
		assertEquals(List.of(gone.getPkValue()), result.getSuccessPkIds());
		assertEquals("“有报表”已经存在报表记录，删除失败。", result.getAllErrorInfo().get(0).getMessage());
		assertEquals("您没有 无权限  体系的删除权限，删除失败。", result.getAllErrorInfo().get(1).getMessage());
		assertFalse(QueryServiceHelper.exists("bcm_model", gone.getPkValue()));
		for (String entity : new String[] { "bcm_dimension", "bcm_userdefinedmember", "bcm_userdefinedmembertree",
				"bcm_checktmpl", "bcm_modelperm" }) {
			assertFalse(exists(entity, gone.getPkValue()), entity);
		}
		assertFalse(OlapServer.cubeExists("MdoTestGone"));
		// The refused model keeps its permission row.
		assertTrue(exists("bcm_modelperm", kept.getPkValue()));

		// Being administrator of far, together with the appnumber variable below, lets the delete
		// pass without a bcm_modelperm row.
		stored("bcm_appadmin", "app", "far", "user", RequestContext.get().getCurrUserId());
		assertTrue(delete(Map.of("appnumber", "far"), other).isSuccess());
		assertFalse(QueryServiceHelper.exists("bcm_model", other.getPkValue()));
	}
}
