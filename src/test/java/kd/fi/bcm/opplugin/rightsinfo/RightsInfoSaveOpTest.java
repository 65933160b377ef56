/*
 * Saves one rights-info record through the save operation and reads back its name from storage.
 */
package kd.fi.bcm.opplugin.rightsinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RightsInfoSaveOpTest {

	@Test
	void storesRecord() {
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_rightsinfo");
		info.set("number", "RightsInfoTest01");
		info.set("name", "Report rights");
		// The key is read from the same object passed in, so the operation must set it on that
		// object.
		assertTrue(OperationHost.execute("bcm_rightsinfo", "save", new DynamicObject[] { info }, Map.of()).isSuccess());
		// The name is read back from storage, not from the object that was saved.
		assertEquals("Report rights", BusinessDataServiceHelper.loadSingle(info.getPkValue(), "bcm_rightsinfo").getString("name"));
	}
}
