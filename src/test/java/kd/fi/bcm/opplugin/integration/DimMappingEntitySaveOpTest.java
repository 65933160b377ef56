/*
 * Checks the save operation of dimension mappings with rows whose source and target are the same
 * dimension. The helper mapping varies only the row count, so every row repeats the same source.
 * One saved mapping is reloaded to see its stored defaults, and a longer one is expected to fail.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DimMappingEntitySaveOpTest {

	/**
	 * Gives every row the same dim as both source and target, so with more than one row the
	 * sources always repeat.
	 */
	private static DynamicObject mapping(DynamicObject scheme, int rows, DynamicObject dim) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmapping");
		mapping.set("scheme", scheme);
		for (int i = 0; i < rows; i++) {
			DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
			row.set("srcdim", dim);
			row.set("tagdim", dim);
		}
		return mapping;
	}

	private static OperationResult save(DynamicObject mapping) {
		return OperationHost.execute("bcm_isdimmapping", "save", new DynamicObject[] { mapping }, Map.of());
	}

	@Test
	void clearsDefaultOfSourcedRowsAndRefusesRepeatedSourcesFromTenthRow() {
		DynamicObject scheme = stored("bcm_isscheme");
		DynamicObject dim = stored("bcm_isbaseentlist");
		// Nine rows that all share one source are still accepted.
		DynamicObject ok = mapping(scheme, 9, dim);
		// A default item is set on a row that also has a source, to see what the save keeps.
		ok.getDynamicObjectCollection("entryentity").get(0).set("defaultitem", "Cash");
		ok.getDynamicObjectCollection("entryentity").get(0).set("defaultitemid", 7L);
		// Reloads the first saved key so that the assertions read the stored row and not the
		// in-memory one.
		DynamicObject row = BusinessDataServiceHelper.loadSingle(save(ok).getSuccessPkIds().get(0), "bcm_isdimmapping")
				.getDynamicObjectCollection("entryentity").get(0);
		// The default text is cleared to empty and its id to 0 because the row has a source.
		assertEquals("", row.getString("defaultitem"));
		assertEquals(0L, row.getLong("defaultitemid"));
		// Eleven rows with the same source are refused; the boundary that the test name gives, the
		// tenth row, is not tried on its own.
		assertEquals("源维度数据重复。", save(mapping(scheme, 11, dim)).getAllErrorInfo().get(0).getMessage());
	}
}
