/*
 * Runs autoclean with no selected records. It checks that a type-0 collect log 8 days old is
 * deleted, while a 6-day-old type-0 log and an 8-day-old log of type 1 are kept.
 */
package kd.fi.bcm.opplugin.datacollectlog;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.QueryServiceHelper;

class DatacollectLogAutoCleanOpTest {

	/**
	 * collecttime is now minus daysAgo days of 86,400,000 ms each, so 8 days is 691,200,000 ms.
	 * The L suffix keeps the product a long; as an int it would overflow from 25 days on.
	 */
	private static Object log(int daysAgo, String type) {
		return stored("bcm_datacollectlog", "collecttime", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L),
				"logtype", type).getPkValue();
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
