/*
 * Exercises the report "commit" operation: only the reports passed in move from status A to B. The
 * status helper here is shared with AutoCompleteOpTest.
 */
package kd.fi.bcm.opplugin.report;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AutoReportOpTest {

	private static DynamicObject report() {
		return stored("bcm_reportentity", "reportstatus", "A");
	}

	/**
	 * Queries the stored column by key, so it reflects what the operation wrote rather than the
	 * in-memory object.
	 */
	static String status(DynamicObject report) {
		return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
				new QFilter("id", "=", report.getPkValue()).toArray()).getString("reportstatus");
	}

	@Test
	void selectedReportsTakeCommitStatus() {
		DynamicObject first = report();
		DynamicObject second = report();
		// This report is never passed to the operation and must stay in A.
		DynamicObject other = report();
		assertEquals(2, OperationHost.execute("bcm_reportentity", "commit", new DynamicObject[] { first, second },
				Map.of()).getSuccessPkIds().size());
		assertEquals("B", status(first));
		assertEquals("B", status(second));
		assertEquals("A", status(other));
	}
}
