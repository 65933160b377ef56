/*
 * Deletes four adjustments of statuses A, B, C and D in one call. It checks that only the one in
 * status C is refused and kept, while the other three are deleted.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.QueryServiceHelper;

class AdjustDeleteValidatorTest {

	private static DynamicObject adjust(String number, String status) {
		return stored("bcm_rptadjust", "number", number, "status", status);
	}

	@Test
	void deletesOnlyTempSavedSavedOrReturnedAdjustments() {
		DynamicObject tempSaved = adjust("DV01", "A");
		DynamicObject saved = adjust("DV02", "B");
		DynamicObject audited = adjust("DV03", "C");
		DynamicObject returned = adjust("DV04", "D");
		OperationResult result = OperationHost.execute("bcm_rptadjust", "delete",
				new DynamicObject[] { tempSaved, saved, audited, returned }, Map.of());
		// Three of the four pass, so one refusal does not stop the rest.
		assertEquals(3, result.getSuccessPkIds().size());
		// The refusal is prefixed with the adjustment number. It says only temp-saved, saved and
		// returned entries may be deleted.
		assertEquals("DV03：只能删除“暂存”、“保存”和“已打回”的分录。", result.getAllErrorInfo().get(0).getMessage());
		assertTrue(QueryServiceHelper.exists("bcm_rptadjust", audited.getPkValue()));
		// Status D, named returned here, is deleted along with A and B.
		assertFalse(QueryServiceHelper.exists("bcm_rptadjust", returned.getPkValue()));
	}
}
