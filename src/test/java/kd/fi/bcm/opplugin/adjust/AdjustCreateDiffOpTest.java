/*
 * Runs adddiffentry on four adjustments for one model, scene, year and period. It checks which
 * adjustment passes, the error text of each refused one, and the difference rows left on the one
 * that passes. First it stores a USD-to-CNY end rate of 7.10 and write permission on the org. Then
 * adjust and row build the adjustments and their detail rows, and a single OperationHost.execute
 * call runs the operation.
 */
package kd.fi.bcm.opplugin.adjust;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AdjustCreateDiffOpTest {

	@Test
	void replacesDifferenceRowsOfAdjustmentsThatPass() {
		Object model = stored("bcm_model", "number", "ADTestModel").getPkValue();
		Object dim = stored("bcm_dimension", "number", "Entity", "model", model).getPkValue();
		Object org = stored("bcm_entitymembertree", "number", "ADORG", "model", model, "isleaf", true).getPkValue();
		Object account = stored("bcm_accountmembertree", "number", "AD1122", "model", model, "isleaf", true).getPkValue();
		Object cny = stored("bcm_currencymembertree", "number", "CNY", "model", model, "isleaf", true).getPkValue();
		Object usd = stored("bcm_currencymembertree", "number", "USD", "model", model, "isleaf", true).getPkValue();
		Object scene = stored("bcm_scenemembertree", "number", "ADScene", "model", model).getPkValue();
		Object otherScene = stored("bcm_scenemembertree", "number", "ADOther", "model", model).getPkValue();
		Object year = stored("bcm_fymembertree", "number", "ADFY", "model", model).getPkValue();
		Object period = stored("bcm_periodmembertree", "number", "ADM03", "model", model).getPkValue();
		// This is the only rate in the fixture. It converts USD to CNY for the scene, year and
		// period passed to the operation below.
		stored("bcm_exchagerate", "model", model, "scene", scene, "fy", year, "period", period, "srccurrency", usd,
				"tgtcurrency", cny, "endrate", new BigDecimal("7.10"));
		// Gives the current user writable permission on the org member of the Entity dimension,
		// which the detail rows of AD01 use.
		stored("bcm_memberperm", "model", model, "dimension", dim, "member", org, "user",
				RequestContext.get().getCurrUserId(), "writable", true);
		// AD01 passes: it is in status A and the current scene, with type-1 rows in CNY and USD
		// and a type-3 row of 3 that the run replaces.
		DynamicObject ok = adjust("AD01", "A", model, scene, cny);
		row(ok, "1", org, account, cny, 700, 700);
		row(ok, "1", org, account, usd, -100, -705);
		row(ok, "3", null, null, cny, 3, 3);
		// Status C is refused: difference can only be computed for temp-saved, saved or returned
		// entries.
		DynamicObject audited = adjust("AD02", "C", model, scene, cny);
		row(audited, "1", org, account, cny, 10, 10);
		// It has no detail rows at all, so it is refused because detail entries may not be empty.
		DynamicObject empty = adjust("AD03", "A", model, scene, cny);
		// Stored under otherScene while the options name scene, so it is refused as not belonging
		// to the current scene.
		DynamicObject other = adjust("AD04", "A", model, otherScene, cny);
		row(other, "1", org, account, cny, 10, 10);

		// The option map carries the model, scene, year and period ids as strings.
		OperationResult result = OperationHost.execute("bcm_rptadjust", "adddiffentry",
				new DynamicObject[] { ok, audited, empty, other }, Map.of("model", model.toString(), "scene",
						scene.toString(), "year", year.toString(), "period", period.toString()));
		assertEquals(List.of(ok.getPkValue()), result.getSuccessPkIds());
		// The expected order is AD04, AD02, AD03, which differs from the order the records were
		// passed in. Each message is prefixed with the adjustment number.
		assertEquals(List.of("AD04：调整分录不属于当前情景。", "AD02：只能对暂存，保存及已打回的分录计算汇差。", "AD03：明细分录不能为空。"),
				result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList()));
		// Reads every non-detail row of AD01, sorted by entryrowtype, and formats each as
		// type:amount in plain notation.
		List<String> diffs = QueryServiceHelper.query("bcm_rptadjustdata", "entryrowtype,amount",
				new QFilter("adjust", "=", ok.getPkValue()).and("entryrowtype", "!=", "1").toArray(), "entryrowtype")
				.stream().map(d -> d.getString("entryrowtype") + ":" + d.getBigDecimal("amount").toPlainString())
				.collect(Collectors.toList());
		// The old type-3 row of 3 is gone. The type-1 converted amounts of AD01 sum to 700 +
		// (-705) = -5, and the two new rows, of types 2 and 3, hold 5 each.
		assertEquals(List.of("2:5", "3:5"), diffs);
		// Every adjustment starts with spreadjson {"sheet":1}. After passing, AD01's spreadjson no
		// longer contains sheet.
		assertFalse(QueryServiceHelper.queryOne("bcm_rptadjust", "spreadjson",
				new QFilter("id", "=", ok.getPkValue()).toArray()).getString("spreadjson").contains("sheet"));
	}

	/**
	 * Stores an adjustment with multiplecurrency on, in the given model, scene and currency, and
	 * with a spreadjson that contains sheet.
	 */
	private static DynamicObject adjust(String number, String status, Object model, Object scene, Object currency) {
		return stored("bcm_rptadjust", "number", number, "status", status, "multiplecurrency", true, "model", model,
				"scene", scene, "currency", currency, "spreadjson", "{\"sheet\":1}");
	}

	/**
	 * Stores one bcm_rptadjustdata row of the adjustment. The org and account may be null, as in
	 * the type-3 row.
	 */
	private static void row(DynamicObject adjust, String type, Object org, Object account, Object currency, int amount,
			int cvtAmount) {
		stored("bcm_rptadjustdata", "adjust", adjust.getPkValue(), "entryrowtype", type, "entity", org, "account", account,
				"currency", currency, "amount", new BigDecimal(amount), "cvtamount", new BigDecimal(cvtAmount));
	}
}
