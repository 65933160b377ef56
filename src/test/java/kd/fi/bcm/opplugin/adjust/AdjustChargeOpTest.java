/*
 * Runs the charge and copy operations on bcm_rptadjust and checks two things for each. A selection
 * of two records passes with both keys among the successes, and an empty selection is refused with
 * "please select at least one record".
 */
package kd.fi.bcm.opplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Charge (AdjustChargeOp) and copy (AdjustCopyOp). */
class AdjustChargeOpTest {

	@Test
	void passesSelectionAndRefusesEmptyOne() {
		for (String opKey : new String[] { "charge", "copy" }) {
			// These are two new, never-stored records, and both primary keys are expected back as
			// successes.
			DynamicObject[] two = { BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust"),
					BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust") };
			assertEquals(2, OperationHost.execute("bcm_rptadjust", opKey, two, Map.of()).getSuccessPkIds().size());
			assertEquals("请选择至少一条数据。", OperationHost.execute("bcm_rptadjust", opKey, new DynamicObject[0], Map.of())
					.getAllErrorInfo().get(0).getMessage());
		}
	}
}
