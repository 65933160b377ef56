package kd.fi.bcm.opplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AutoReportOpTest {

	private static DynamicObject report() {
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
		report.set("reportstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] { report });
		return report;
	}

	private static String status(DynamicObject report) {
		return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
				new QFilter("id", "=", report.getPkValue()).toArray()).getString("reportstatus");
	}

	@Test
	void selectedReportsTakeCommitStatus() {
		DynamicObject first = report();
		DynamicObject second = report();
		DynamicObject other = report();
		assertEquals(2, OperationHost.execute("bcm_reportentity", "commit", new DynamicObject[] { first, second },
				Map.of()).getSuccessPkIds().size());
		assertEquals("B", status(first));
		assertEquals("B", status(second));
		assertEquals("A", status(other));
	}
}
