package kd.fi.bcm.opplugin.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class DataIntegrationOpTest {

	@Test
	void runsWithoutChangingData() {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_schemeentity");
		scheme.set("number", "J34_S1");
		assertTrue(OperationHost.execute("bcm_schemeentity", "dataintegration", new DynamicObject[] { scheme }, Map.of()).isSuccess());
		assertFalse(QueryServiceHelper.exists("bcm_schemeentity", new QFilter("number", "=", "J34_S1").toArray()));
	}
}
