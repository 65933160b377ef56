package kd.fi.bcm.opplugin.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataSourceCatalogSaveOpTest {

	private static String save(String number, String name, Object model) {
		DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_datasourcecatalog");
		catalog.set("number", number);
		catalog.set("name", name);
		catalog.set("model", model);
		OperationResult r = OperationHost.execute("bcm_datasourcecatalog", "save", new DynamicObject[] { catalog }, Map.of());
		return r.isSuccess() ? null : r.getAllErrorInfo().get(0).getMessage();
	}

	@Test
	void storesCatalogAndRefusesRepeatsAndBadNumbers() {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		SaveServiceHelper.save(new DynamicObject[] { model });
		Object m = model.getPkValue();
		assertNull(save("J27_C1", "One", m));
		assertEquals("“编码”、“名称”重复。", save("J27_C1", "One", m));
		assertEquals("编码不可包含数字，字母和下划线以外的字符。", save("J27.C3", "Three", m));
	}
}
