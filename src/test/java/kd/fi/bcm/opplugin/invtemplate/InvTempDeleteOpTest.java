/*
 * Deletes two unreferenced elimination templates in one batch and checks that both are reported as
 * deleted and are gone.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.QueryServiceHelper;

class InvTempDeleteOpTest {

	@Test
	void deletesTemplates() {
		DynamicObject model = stored("bcm_model", "number", "ItdTestModel");
		DynamicObject one = stored("bcm_invelimtemplate", "model", model, "billno", "T01");
		DynamicObject two = stored("bcm_invelimtemplate", "model", model, "billno", "T02");
		OperationResult result = OperationHost.execute("bcm_invelimtemplate", "delete", new DynamicObject[] { one, two }, Map.of());
		// The deleted keys come back in the order given.
		assertEquals(List.of(one.getPkValue(), two.getPkValue()), result.getSuccessPkIds());
		assertFalse(QueryServiceHelper.exists("bcm_invelimtemplate", one.getPkValue()));
		assertFalse(QueryServiceHelper.exists("bcm_invelimtemplate", two.getPkValue()));
	}
}
