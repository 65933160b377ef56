package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CslSchemeSaveOpTest {

	private static DynamicObject stored(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	private static OperationResult save(DynamicObject scheme, Map<String, String> variables) {
		return OperationHost.execute("bcm_cslscheme", "save", new DynamicObject[] { scheme }, variables);
	}

	private static int schemesOf(DynamicObject scene) {
		return BusinessDataServiceHelper.loadSingle(scene.getPkValue(), "bcm_scenemembertree")
				.getDynamicObjectCollection("scenecslscheme").size();
	}

	@Test
	void newSchemeJoinsLevelTwoScenesOnlyAndNeedsCategory() {
		DynamicObject model = stored("bcm_model", "number", "CslSchemeTestModel", "name", "Scheme test");
		Object modelId = model.getPkValue();
		DynamicObject actual = stored("bcm_scenemembertree", "model", modelId, "number", "CSActual", "level", 2);
		DynamicObject budget = stored("bcm_scenemembertree", "model", modelId, "number", "CSBudget", "level", 2);
		DynamicObject version = stored("bcm_scenemembertree", "model", modelId, "number", "CSBudgetV1", "level", 3);
		DynamicObject category = stored("bcm_cslscheme", "model", modelId, "number", "CSCAT", "nodetype", "0");

		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
		scheme.set("model", modelId);
		scheme.set("number", "CSS1");
		scheme.set("nodetype", "1");
		scheme.set("parent", category.getPkValue());
		assertTrue(save(scheme, Map.of()).isSuccess());
		assertEquals(1, schemesOf(actual));
		assertEquals(1, schemesOf(budget));
		assertEquals(0, schemesOf(version));

		DynamicObject edited = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_cslscheme");
		edited.set("name", "Renamed");
		assertTrue(save(edited, Map.of("ope_type", "EDIT")).isSuccess());
		DynamicObject subCategory = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
		subCategory.set("model", modelId);
		subCategory.set("number", "CSCAT2");
		subCategory.set("nodetype", "0");
		assertTrue(save(subCategory, Map.of()).isSuccess());
		assertEquals(1, schemesOf(actual));

		DynamicObject orphan = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
		orphan.set("model", modelId);
		orphan.set("number", "CSS2");
		orphan.set("nodetype", "1");
		OperationResult refused = save(orphan, Map.of());
		assertFalse(refused.isSuccess());
		assertEquals("视图分类不能为空。", refused.getAllErrorInfo().get(0).getMessage());
		assertEquals(1, schemesOf(budget));
	}
}
