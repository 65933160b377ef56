package kd.fi.bcm.opplugin.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class IntegrationSchemeSaveOpTest {

	private static String save(String number, Object model) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_schemeentity");
		scheme.set("number", number);
		scheme.set("name", number);
		scheme.set("sourcedatasys", "ERP");
		scheme.set("targetdatasys", "BCM");
		scheme.set("model", model);
		OperationResult r = OperationHost.execute("bcm_schemeentity", "save", new DynamicObject[] { scheme }, Map.of());
		return r.isSuccess() ? null : r.getAllErrorInfo().get(0).getMessage();
	}

	@Test
	void storesSchemeAndRefusesBadNumberNoModelAndRepeatedNumber() {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		SaveServiceHelper.save(new DynamicObject[] { model });
		assertNull(save("J26_S1", model.getPkValue()));
		assertEquals("存在相同的编码。", save("J26_S1", model.getPkValue()));
		assertEquals("编码不可包含数字，字母和下划线以外的字符。", save("J26-S2", model.getPkValue()));
		assertEquals("体系不能为空", save("J26_S3", null));
	}
}
