package kd.fi.bcm.opplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AdjustCopyOpTest {

	@Test
	void passesSelectionAndRefusesEmptyOne() {
		DynamicObject first = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		DynamicObject second = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		OperationResult passed = OperationHost.execute("bcm_rptadjust", "copy", new DynamicObject[] { first, second }, Map.of());
		assertEquals(2, passed.getSuccessPkIds().size());
		OperationResult empty = OperationHost.execute("bcm_rptadjust", "copy", new DynamicObject[0], Map.of());
		assertEquals("请选择至少一条数据。", empty.getAllErrorInfo().get(0).getMessage());
	}
}
