/*
 * Saves bcm_bizrulecatalog records in one model stored once for the class. It checks that a new
 * number is stored once, that repeating it is refused with "number repeated", and that an empty
 * name is refused. The stored helper counts rows with a number within the model, so each refusal
 * is also shown to leave the table unchanged.
 */
package kd.fi.bcm.opplugin.computing;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.opplugin.template.Rows;

class BizRuleCatalogSaveOpTest {

	/**
	 * Set once in storeModel before the test runs; save and stored both read its id.
	 */
	private static DynamicObject model;

	@BeforeAll
	static void storeModel() {
		model = Rows.stored("bcm_model", "number", "CatalogTestModel", "name", "Catalog test model");
	}

	/**
	 * Builds a new, unstored catalog in the shared model and runs save on it alone.
	 */
	private static OperationResult save(String number, String name) {
		DynamicObject catalog = row("bcm_bizrulecatalog", null, "number", number, "name", name, "model", model.getPkValue());
		return OperationHost.execute("bcm_bizrulecatalog", "save", new DynamicObject[] { catalog }, Map.of());
	}

	/**
	 * Counts catalogs of the shared model with that number: 0 before any save, and 1 after the
	 * first one.
	 */
	private static int stored(String number) {
		return QueryServiceHelper.query("bcm_bizrulecatalog", "id", new QFilter[] {
				new QFilter("number", "=", number), new QFilter("model", "=", model.getPkValue()) }).size();
	}

	@Test
	void storesNewCatalogAndRefusesRepeatedNumberOrEmptyName() {
		OperationResult stored = save("BRC01", "Eliminations");
		assertTrue(stored.isSuccess());
		assertEquals(1, stored.getSuccessPkIds().size());
		assertEquals(1, stored("BRC01"));

		OperationResult repeated = save("BRC01", "Other eliminations");
		assertFalse(repeated.isSuccess());
		assertTrue(repeated.getSuccessPkIds().isEmpty());
		assertEquals("编码重复。", repeated.getAllErrorInfo().get(0).getMessage());
		// Still one row, so the refused save wrote nothing.
		assertEquals(1, stored("BRC01"));

		// An edit may not take a number used in the model.
		DynamicObject edited = Rows.stored("bcm_bizrulecatalog", "number", "BRC03", "name", "Other", "model", model);
		// Rows.stored is passed the model object here, not its id as in save. The number is then
		// changed to the used BRC01.
		edited.set("number", "BRC01");
		assertEquals("编码重复。", OperationHost.execute("bcm_bizrulecatalog", "save", new DynamicObject[] { edited },
				Map.of()).getAllErrorInfo().get(0).getMessage());

		// An empty name is refused with "name may not be empty", and stored then finds no BRC02
		// row.
		OperationResult unnamed = save("BRC02", "");
		assertEquals("名称不能为空。", unnamed.getAllErrorInfo().get(0).getMessage());
		assertEquals(0, stored("BRC02"));
	}
}
