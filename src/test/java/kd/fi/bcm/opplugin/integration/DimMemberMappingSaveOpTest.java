/*
 * Saves a one-row dimension-member mapping, once with a target member and once without one, and
 * checks that the missing target is refused.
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

class DimMemberMappingSaveOpTest {

	/**
	 * Builds a single row whose relation field gets the same object as its source, and runs the
	 * save operation.
	 */
	private static OperationResult save(DynamicObject scheme, DynamicObject src, DynamicObject tag) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmembmapping");
		mapping.set("scheme", scheme);
		DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
		row.set("srcdimmemb", src);
		row.set("tagdimmemb", tag);
		row.set("relation", src);
		return OperationHost.execute("bcm_isdimmembmapping", "save", new DynamicObject[] { mapping }, Map.of());
	}

	@Test
	void storesMappingAndRefusesRowMissingItsTarget() {
		DynamicObject scheme = stored("bcm_isscheme");
		DynamicObject member = stored("bcm_isdimmember");
		// The same member serves as both source and target, and the save succeeds.
		assertTrue(save(scheme, member, member).isSuccess());
		// The message counts rows from 1, so the only row is reported as row 1.
		assertEquals("第 1 行请录入目标维度成员。", save(scheme, member, null).getAllErrorInfo().get(0).getMessage());
	}
}
