/*
 * Exercises the report "complete" operation, which evaluates the integration formula of each
 * report's template before setting the status. Valid formulas move reports from A to C. A division
 * by zero or a malformed formula refuses the batch with a message that quotes the formula.
 */
package kd.fi.bcm.opplugin.report;

import static kd.fi.bcm.opplugin.report.AutoReportOpTest.status;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;

class AutoCompleteOpTest {

	/** A report of a new template whose integration formula is the text. */
	private static DynamicObject report(String formula) {
		// The number is derived from the formula's hash, so each formula gets its own template
		// row.
		DynamicObject template = stored("bcm_templateentity", "number", "CT" + formula.hashCode(), "name", formula);
		// The formula is held in datafrom of an integration row keyed by the template id.
		stored("bcm_intergration_entity", "template", template.getPkValue(), "datafrom", formula);
		// Every report starts in status A, and the checks below read the stored status through
		// AutoReportOpTest.status.
		return stored("bcm_reportentity", "template", template.getPkValue(), "reportstatus", "A");
	}

	private static OperationResult complete(DynamicObject... reports) {
		return OperationHost.execute("bcm_reportentity", "complete", reports, Map.of());
	}

	@Test
	void evaluatesTemplateFormulasThenCompletes() {
		DynamicObject first = report("(1200.5 + 300) * 2");
		DynamicObject second = report("-45 / 3");
		// (1200.5 + 300) * 2 evaluates to 3001 and -45 / 3 to -15. Both evaluate, so both reports
		// reach C.
		assertTrue(complete(first, second).isSuccess());
		assertEquals("C", status(first));
		assertEquals("C", status(second));

		DynamicObject zero = report("100 / (2 - 2)");
		DynamicObject open = report("7");
		// The valid report is listed first, yet the zero divisor in the same batch keeps it from
		// completing.
		OperationResult refused = complete(open, zero);
		assertEquals("集成公式“100 / (2 - 2)”除数为零。", refused.getAllErrorInfo().get(0).getMessage());
		assertEquals("A", status(open));
		// A doubled operator is reported as a faulty formula rather than a zero divisor.
		assertEquals("集成公式“12 +* 3”有误。",
				complete(report("12 +* 3")).getAllErrorInfo().get(0).getMessage());
	}
}
