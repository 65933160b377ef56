/*
 * Checks what the integration-scheme save operation presets: source and extension base-list rows,
 * a dimension mapping, and a permission-class link. It also checks that overlapping validity
 * periods for one number are refused. The helper save creates a new source system with Account and
 * Org for every call and sets one extra field, named by ref, to value. The helper system builds
 * and stores those systems and models, and permClass is shared by every save.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ISSchemeSaveOpTest {

	/** A stored system or extension model with these dimensions. */
	private static DynamicObject system(String entity, String... dims) {
		DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
		for (String dim : dims)
			d.getDynamicObjectCollection("dimentry").addNew().set("number", dim);
		// Stores the object directly, so it has a key before a scheme refers to it.
		SaveServiceHelper.save(new DynamicObject[] { d });
		return d;
	}

	/**
	 * Created once when the class loads and reused by every scheme saved in this class.
	 */
	private static DynamicObject permClass = system("bcm_permclass");

	/**
	 * The pair ref and value sets one field per call: a target system, the model again, or an
	 * extension model.
	 */
	private static OperationResult save(long model, String number, int version, String from, String to, String ref, Object value) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
		scheme.set("model", model);
		scheme.set("number", number);
		scheme.set("versionnumber", version);
		scheme.set("effectivedate", Date.valueOf(from));
		// A null end date leaves the period open-ended.
		scheme.set("expiringdate", to == null ? null : Date.valueOf(to));
		scheme.set("extendstable", "t_is_ext");
		scheme.set("issrc", system("bcm_issystem", "Account", "Org"));
		scheme.set("permclass", permClass);
		scheme.set(ref, value);
		return OperationHost.execute("bcm_isscheme", "save", new DynamicObject[] { scheme }, Map.of());
	}

	/**
	 * Selects base-list rows of one scheme, split into source rows (true) and extension rows
	 * (false).
	 */
	private static QFilter[] baseList(Object scheme, boolean source) {
		return new QFilter[] { new QFilter("scheme", "=", scheme), new QFilter("issource", "=", source) };
	}

	@Test
	void presetsMappingAndPermClassAndRefusesOverlappingVersions() {
		long m = system("bcm_model").getLong("id");
		Object id = save(m, "IS01", 1, "2024-01-01", "2024-12-31", "istarg", system("bcm_issystem", "Account", "Entity"))
				.getSuccessPkIds().get(0);
		// Two source rows, one for each source dimension, Account and Org.
		assertEquals(2, QueryServiceHelper.query("bcm_isbaseentlist", "id", baseList(id, true)).size());
		// Loads the mapping preset for the scheme, with the source and target dimension of each
		// row.
		DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle("bcm_isdimmapping", "id,entryentity.srcdim,entryentity.tagdim",
				new QFilter("scheme", "=", id).toArray()).getDynamicObjectCollection("entryentity");
		// Account exists in both systems, so row 0 pairs source Account with target Account.
		assertEquals("Account", rows.get(0).getString("srcdim.number"));
		assertEquals("Entity", rows.get(1).getString("tagdim.number"));
		// Entity exists only in the target, so its row has no source.
		assertNull(rows.get(1).getDynamicObject("srcdim"));
		// The scheme is recorded against the shared permission class.
		assertTrue(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter[] { new QFilter("entity", "=", "bcm_isscheme"),
				new QFilter("dataid", "=", id), new QFilter("permclass", "=", permClass.getPkValue()) }));

		// Version 2 of IS01 starts on 2024-06-01 with no end, inside version 1's 2024-01-01 to
		// 2024-12-31, so it is refused. Setting model again leaves the scheme unchanged.
		assertEquals("有效期间与版本V1.0重叠，请修改后重试。",
				save(m, "IS01", 2, "2024-06-01", null, "model", m).getAllErrorInfo().get(0).getMessage());

		Object ext = save(m, "EXT01", 1, "2025-01-01", null, "extendsmodel", system("bcm_extendsmodel", "Product")).getSuccessPkIds().get(0);
		// The extension model has one dimension, Product, so one extension row is preset.
		assertEquals(1, QueryServiceHelper.query("bcm_isbaseentlist", "id", baseList(ext, false)).size());
		// The stored extension table name is upper-cased: t_is_ext becomes T_IS_EXT.
		assertTrue(QueryServiceHelper.exists("bcm_isscheme", new QFilter[] { new QFilter("id", "=", ext),
				new QFilter("extendstable", "=", "T_IS_EXT") }));
	}

	@Test
	void presetsExtensionDataForEverySchemeOfABatch() {
		// Each of the two schemes in the batch has its own extension model with Product and its
		// own table name.
		long m = system("bcm_model").getLong("id");
		DynamicObject[] schemes = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			schemes[i] = row("bcm_isscheme", null, "model", m, "number", "ISB" + i, "versionnumber", 1, "effectivedate",
					Date.valueOf("2025-01-01"), "extendstable", "t_is_b" + i, "extendsmodel", system("bcm_extendsmodel", "Product"));
		}
		OperationResult result = OperationHost.execute("bcm_isscheme", "save", schemes, Map.of());
		assertEquals(2, result.getSuccessPkIds().size());
		// Every scheme in the batch, not only the first, gets its own extension row.
		for (Object id : result.getSuccessPkIds())
			assertEquals(1, QueryServiceHelper.query("bcm_isbaseentlist", "id", baseList(id, false)).size());
	}
}
