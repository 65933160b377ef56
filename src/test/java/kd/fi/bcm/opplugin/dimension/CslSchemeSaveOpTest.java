/*
 * Drives the save operation on bcm_cslscheme rows and checks how it links schemes into scene
 * members. A scheme row (nodetype "1") with a category parent is added once to the scenecslscheme
 * collection of each level-2 scene of its model. A level-3 scene gains nothing. Later edits and
 * category rows (nodetype "0") add no further links, and a scheme without a parent is refused. The
 * batch test repeats both cases with two rows per call.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CslSchemeSaveOpTest {

	/**
	 * Runs the save operation on one row; the variables map reaches the operation, as with
	 * ope_type EDIT below.
	 */
	private static OperationResult save(DynamicObject scheme, Map<String, String> variables) {
		return OperationHost.execute("bcm_cslscheme", "save", new DynamicObject[] { scheme }, variables);
	}

	/**
	 * Reloads the scene from storage by primary key, so the count is what the save persisted
	 * rather than the fixture held in memory.
	 */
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

		// Built with row, not stored, so the operation under test is what persists it; its parent
		// is the category stored above.
		DynamicObject scheme = row("bcm_cslscheme", null, "model", modelId, "number", "CSS1", "nodetype", "1", "parent",
				category.getPkValue());
		assertTrue(save(scheme, Map.of()).isSuccess());
		assertEquals(1, schemesOf(actual));
		assertEquals(1, schemesOf(budget));
		assertEquals(0, schemesOf(version));

		DynamicObject edited = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_cslscheme");
		edited.set("name", "Renamed");
		// Marked as an edit; the count checked afterwards stays 1, so an edit must not link the
		// scheme a second time.
		assertTrue(save(edited, Map.of("ope_type", "EDIT")).isSuccess());
		DynamicObject subCategory = row("bcm_cslscheme", null, "model", modelId, "number", "CSCAT2", "nodetype", "0");
		assertTrue(save(subCategory, Map.of()).isSuccess());
		assertEquals(1, schemesOf(actual));

		DynamicObject orphan = row("bcm_cslscheme", null, "model", modelId, "number", "CSS2", "nodetype", "1");
		OperationResult refused = save(orphan, Map.of());
		assertFalse(refused.isSuccess());
		// The first error message is compared verbatim, so any change to the validator's wording
		// breaks this test.
		assertEquals("视图分类不能为空。", refused.getAllErrorInfo().get(0).getMessage());
		assertEquals(1, schemesOf(budget));
	}

	@Test
	void batchLinksEverySchemeAndFlagsEveryOrphan() {
		Object modelId = stored("bcm_model", "number", "CslSchemeBatchModel", "name", "Batch").getPkValue();
		DynamicObject scene = stored("bcm_scenemembertree", "model", modelId, "number", "CSBActual", "level", 2);
		Object category = stored("bcm_cslscheme", "model", modelId, "number", "CSBCAT", "nodetype", "0").getPkValue();
		DynamicObject[] schemes = { row("bcm_cslscheme", null, "model", modelId, "number", "CSB1", "nodetype", "1", "parent", category),
				row("bcm_cslscheme", null, "model", modelId, "number", "CSB2", "nodetype", "1", "parent", category) };
		// Both rows go through one call; the scene ends with two links, one per scheme.
		assertTrue(OperationHost.execute("bcm_cslscheme", "save", schemes, Map.of()).isSuccess());
		assertEquals(2, schemesOf(scene));
		DynamicObject[] orphans = { row("bcm_cslscheme", null, "model", modelId, "number", "CSO1", "nodetype", "1"),
				row("bcm_cslscheme", null, "model", modelId, "number", "CSO2", "nodetype", "1") };
		// Two orphans yield two error entries, so validation reports every row instead of stopping
		// at the first.
		assertEquals(2, OperationHost.execute("bcm_cslscheme", "save", orphans, Map.of()).getAllErrorInfo().size());
	}
}
