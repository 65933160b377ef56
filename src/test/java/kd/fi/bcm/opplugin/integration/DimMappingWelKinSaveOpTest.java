/*
 * Checks the save operation of a second dimension-mapping type, where repeated targets are
 * refused. The helper save takes source and target objects in pairs and marks rows without a
 * source with a default item id.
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

class DimMappingWelKinSaveOpTest {

	/** Rows as source, target pairs; a row without source gets a default member. */
	private static OperationResult save(DynamicObject scheme, DynamicObject... srcTag) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_iswelkindimmapping");
		mapping.set("scheme", scheme);
		// Reads the varargs two at a time, so an odd count throws ArrayIndexOutOfBoundsException
		// at srcTag[i + 1].
		for (int i = 0; i < srcTag.length; i += 2) {
			DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
			row.set("srcdim", srcTag[i]);
			row.set("tagdim", srcTag[i + 1]);
			// Gives a default item id of 5 only when the source is null, and 0 otherwise.
			row.set("defaultitemid", srcTag[i] == null ? 5L : 0L);
		}
		return OperationHost.execute("bcm_iswelkindimmapping", "save", new DynamicObject[] { mapping }, Map.of());
	}

	@Test
	void storesMappingAndRefusesRepeatedTargets() {
		DynamicObject scheme = stored("bcm_isscheme");
		DynamicObject account = stored("bcm_isbaseentlist");
		DynamicObject entity = stored("bcm_isbaseentlist");
		// The rows account→account and null→entity have different targets, so the mapping saves.
		assertTrue(save(scheme, account, account, null, entity).isSuccess());
		// The rows account→entity and entity→entity share the target entity, so the save is
		// refused.
		assertEquals("目标维度数据重复。", save(scheme, account, entity, entity, entity).getAllErrorInfo().get(0).getMessage());
	}
}
