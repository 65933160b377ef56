package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.olap.OlapServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SceneMemberSaveOpTest {

	private static final String CUBE = "SceneTestModel";

	private static DynamicObject stored(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	private static OperationResult save(DynamicObject scene) {
		return OperationHost.execute("bcm_scenemembertree", "save", new DynamicObject[] { scene }, Map.of());
	}

	private static int periodsOf(DynamicObject scene) {
		return BusinessDataServiceHelper.loadSingle(scene.getPkValue(), "bcm_scenemembertree")
				.getDynamicObjectCollection("sceneperiod").size();
	}

	@Test
	void versionedSceneQuotesAnotherInOlapAndFollowsItsPeriods() {
		Object m = stored("bcm_model", "number", CUBE).getPkValue();
		Object dim = stored("bcm_dimension", "model", m, "number", "Scenario", "memberform", "bcm_scenemembertree")
				.getPkValue();
		stored("bcm_entitymembertree", "model", m, "number", "SRP1", "isexchangerate", true);
		Object root = stored("bcm_scenemembertree", "model", m, "dimension", dim, "number", "Scenario").getPkValue();
		DynamicObject actual = stored("bcm_scenemembertree", "model", m, "dimension", dim, "number", "SActual",
				"parent", root, "aggoprt", "1", "storagetype", "1");
		DynamicObject budget = stored("bcm_scenemembertree", "model", m, "dimension", dim, "number", "SBudget", "name", "Budget",
				"parent", root, "aggoprt", "1", "storagetype", "1");
		Object period = stored("bcm_periodmembertree", "model", m, "number", "SM01").getPkValue();

		DynamicObject version = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
		for (Object[] fv : new Object[][] { { "model", m }, { "dimension", dim }, { "number", "SV1" }, { "name", "V1" },
				{ "parent", root }, { "aggoprt", "5" }, { "storagetype", "2" }, { "isversioned", true },
				{ "scenequote", actual.getPkValue() } }) {
			version.set((String) fv[0], fv[1]);
		}
		assertTrue(save(version).isSuccess());
		assertEquals("SV1", OlapServer.getAggFactors(CUBE, "Scenario", "SActual").get(0).member());
		assertEquals("DynamicCalc", OlapServer.getMember(CUBE, "Scenario", "SV1").storageType());
		assertEquals("SActual", OlapServer.findOrgPiecewise(CUBE, "SV1"));
		assertEquals(List.of("SRP1"), List.copyOf(OlapServer.getOrgPointScope(CUBE, "SV1").keySet()));

		DynamicObject requoted = BusinessDataServiceHelper.loadSingle(version.getPkValue(), "bcm_scenemembertree");
		requoted.set("scenequote", budget.getPkValue());
		assertTrue(save(requoted).isSuccess());
		assertTrue(OlapServer.getAggFactors(CUBE, "Scenario", "SActual").isEmpty());
		assertEquals("SV1", OlapServer.getAggFactors(CUBE, "Scenario", "SBudget").get(0).member());

		DynamicObject quoted = BusinessDataServiceHelper.loadSingle(budget.getPkValue(), "bcm_scenemembertree");
		quoted.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", period);
		assertTrue(save(quoted).isSuccess());
		assertEquals(1, periodsOf(version));

		DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
		preset.set("model", m);
		preset.set("dimension", dim);
		preset.set("number", "mrpt");
		preset.set("name", "Monthly");
		assertEquals("不可创建与预置成员相同编码的成员。", save(preset).getAllErrorInfo().get(0).getMessage());
	}
}
