package kd.fi.bcm.opplugin.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ISImpModeSaveOpTest {

	private static OperationResult save(DynamicObject mode, DynamicObject scheme) {
		mode.set("number", "J33IM");
		mode.set("scheme", scheme);
		mode.set("model", scheme.get("model"));
		return OperationHost.execute("bcm_isimportmode", "save", new DynamicObject[] { mode }, Map.of());
	}

	@Test
	void linksNewModeToSchemeAndCancelsRepeatedNumber() {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		SaveServiceHelper.save(new DynamicObject[] { model });
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
		scheme.set("model", model);
		SaveServiceHelper.save(new DynamicObject[] { scheme });

		DynamicObject mode = BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode");
		assertTrue(save(mode, scheme).isSuccess());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(mode.getPkValue(), "bcm_isimportmode");
		assertEquals(RequestContext.get().getUserId(), saved.getString("creator.id"));
		assertEquals(mode.getPkValue(), BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_isscheme").get("importmode.id"));

		OperationResult repeated = save(BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode"), scheme);
		assertFalse(repeated.isSuccess());
		assertEquals("编码重复。", repeated.getMessage());
	}
}
