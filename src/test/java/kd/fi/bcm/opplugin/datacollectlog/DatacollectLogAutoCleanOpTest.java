package kd.fi.bcm.opplugin.datacollectlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DatacollectLogAutoCleanOpTest {

	private static Object log(int daysAgo, String type) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("collecttime", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
		log.set("logtype", type);
		SaveServiceHelper.save(new DynamicObject[] { log });
		return log.getPkValue();
	}

	@Test
	void deletesCollectLogsOlderThanSevenDays() {
		Object old = log(8, "0");
		Object recent = log(6, "0");
		Object otherType = log(8, "1");
		assertTrue(OperationHost.execute("bcm_datacollectlog", "autoclean", new DynamicObject[0], Map.of()).isSuccess());
		assertEquals(false, QueryServiceHelper.exists("bcm_datacollectlog", old));
		assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", recent));
		assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", otherType));
	}
}
