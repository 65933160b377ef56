/*
 * Exercises deleting a report version: for a version whose currency member is DC, it removes the
 * stored version data kept in the organisation's own currency. If the organisation has no such
 * currency, it refuses and keeps the version. Data rows and the version row share the model,
 * template number, entity, scene, year and period, so only the currency and version number decide
 * what is removed.
 */
package kd.fi.bcm.opplugin.report;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportVersionOpTest {

	/**
	 * Stores a row built from field/value pairs and returns only its key.
	 */
	private static Object save(String entity, Object... fieldsAndValues) {
		return stored(entity, fieldsAndValues).getPkValue();
	}

	@Test
	void deletesStoredVersionInOrgCurrencyForDC() {
		Object model = save("bcm_model", "number", "RVTestModel");
		Object cny = save("bcm_currency", "number", "RVCNY");
		// The organisation's currency is RVCNY, matching the number of the currency member used by
		// the data rows.
		Object org = save("bcm_entitymembertree", "number", "RVORG", "model", model, "currency", cny);
		Object cnyMember = save("bcm_currencymembertree", "number", "RVCNY", "model", model);
		Object dc = save("bcm_currencymembertree", "number", "DC", "model", model);
		Object scene = save("bcm_scenemembertree", "number", "RVScene", "model", model);
		Object year = save("bcm_fymembertree", "number", "RVFY", "model", model);
		Object period = save("bcm_periodmembertree", "number", "RVM01", "model", model);
		Object template = save("bcm_templateentity", "number", "RVBS", "model", model);
		// Alternating field names and values; the last slot holds the version number.
		Object[] keys = { "entity", org, "scene", scene, "year", year, "period", period, "currency", cnyMember,
				"templatenumber", "RVBS", "versionnumber", "V1" };
		Object v1 = save("bcm_reportversiondata", keys);
		// The second data row differs only in version number, so it must survive the deletion of
		// V1.
		keys[keys.length - 1] = "V2";
		Object v2 = save("bcm_reportversiondata", keys);
		// The version points at the DC member, not the RVCNY member. Deletion has to resolve DC
		// through the organisation's currency to find the RVCNY data.
		Object[] version = { "modelid", model, "templateid", template, "entityid", org, "sceneid", scene, "yearid", year,
				"periodid", period, "currencyid", dc, "versionnumber", "V1" };

		// The version row is saved and then deleted at once. Only the V1 data row goes, and V2
		// stays.
		assertTrue(delete(save("bcm_reportversion", version)).isSuccess());
		assertFalse(QueryServiceHelper.exists("bcm_reportversiondata", v1));
		assertTrue(QueryServiceHelper.exists("bcm_reportversiondata", v2));

		// Slot 5 is the value of entityid, swapped for an organisation stored without a currency.
		version[5] = save("bcm_entitymembertree", "number", "RVNOCY", "model", model);
		Object noCurrency = save("bcm_reportversion", version);
		// The refusal names the organisation number, and the version row is left in place.
		assertEquals("组织RVNOCY没有本位币。", delete(noCurrency).getAllErrorInfo().get(0).getMessage());
		assertTrue(QueryServiceHelper.exists("bcm_reportversion", noCurrency));
	}

	private static OperationResult delete(Object version) {
		return OperationHost.execute("bcm_reportversion", "delete",
				new DynamicObject[] { BusinessDataServiceHelper.loadSingle(version, "bcm_reportversion") }, Map.of());
	}
}
