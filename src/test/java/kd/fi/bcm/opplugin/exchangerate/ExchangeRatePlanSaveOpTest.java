/*
 * Saves an exchange-rate plan through bcm_exchangerateplan_edit with shared scenes and a
 * serialized context, and checks the entity member and rate data it manages. A first save with id
 * 0 creates an entity member TRP1 under RateEntity in storage and OLAP. Later saves, given a
 * context that names that member, copy the stored rate into OLAP cells for each added scene. The
 * cells are removed when the scene is dropped, and an edit is logged. A lower-case copy of the
 * number is refused as a duplicate.
 */
package kd.fi.bcm.opplugin.exchangerate;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;

class ExchangeRatePlanSaveOpTest {

	private static SimpleItem item(DynamicObject row) {
		// The cast requires a Long primary key.
		return SimpleItem.newOne((Long) row.getPkValue(), row.getString("number"));
	}

	/**
	 * Needs at least five items, and the fifth may be null. They are wrapped in a FixedItem,
	 * Java-serialized and Base64-encoded into the context variable's string.
	 */
	private static String context(SimpleItem... items) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(FixedItem.newOne(items[0], items[1], items[2], items[3], items[4]));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Builds a new plan object each time, with id 0L for a new plan or the member id to update,
	 * issharescene on and one mulscene entry per scene. A null context sends no variables.
	 */
	private static OperationResult save(Object model, Object dim, Object id, String number, String context,
			DynamicObject... scenes) {
		DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bcm_exchangerateplan_edit");
		plan.set("id", id);
		plan.set("model", model);
		plan.set("dimension", dim);
		plan.set("number", number);
		plan.set("name", "Rate plan");
		plan.set("issharescene", true);
		for (DynamicObject scene : scenes) {
			plan.getDynamicObjectCollection("mulscene").addNew().set("fbasedataid", scene.getPkValue());
		}
		return OperationHost.execute("bcm_exchangerateplan_edit", "save", new DynamicObject[] { plan },
				context == null ? Map.of() : Map.of("context", context));
	}

	@Test
	void createsRateOrgAndMovesRatesWithSharedScenes() throws IOException {
		DynamicObject model = stored("bcm_model", "number", "RatePlanTestModel", "begindate", new java.util.Date(0));
		Object m = model.getPkValue();
		Object dim = stored("bcm_dimension", "model", m, "number", "Entity").getPkValue();
		DynamicObject rateEntity = stored("bcm_entitymembertree", "model", m, "dimension", dim, "number", "RateEntity");
		stored("bcm_cslscheme", "model", m, "number", "DefaultRateScheme", "nodetype", "1");
		DynamicObject actual = stored("bcm_scenemembertree", "model", m, "number", "RPActual");
		DynamicObject budget = stored("bcm_scenemembertree", "model", m, "number", "RPBudget");
		DynamicObject fy = stored("bcm_fymembertree", "model", m, "number", "FY2024");
		DynamicObject period = stored("bcm_periodmembertree", "model", m, "number", "M01");

		// No fifth item yet, because the member does not exist before this save.
		assertTrue(save(m, dim, 0L, "TRP1", context(item(model), item(actual), item(fy), item(period), null), actual)
				.isSuccess());
		DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,longnumber",
				new QFilter("model", "=", m).and("number", "=", "TRP1").toArray());
		assertEquals(rateEntity.getPkValue(), org.getLong("parent"));
		// The longnumber runs from the dimension number through RateEntity to the plan number.
		assertEquals("Entity!RateEntity!TRP1", org.getString("longnumber"));
		assertEquals("RateEntity", OlapServer.getMember("RatePlanTestModel", "Entity", "TRP1").parent());

		// One rate row for the actual scene and the new member, USD to CNY, with both an average
		// and an end rate.
		stored("bcm_exchagerate", "model", m, "scene", actual.getPkValue(), "fy", fy.getPkValue(), "period",
				period.getPkValue(), "entity", org.getLong("id"), "srccurrency",
				stored("bcm_currencymembertree", "model", m, "number", "USD").getPkValue(), "tgtcurrency",
				stored("bcm_currencymembertree", "model", m, "number", "CNY").getPkValue(), "avgrate",
				new BigDecimal("7.1"), "endrate", new BigDecimal("7.2"));
		String context = context(item(model), item(actual), item(fy), item(period),
				SimpleItem.newOne(org.getLong("id"), "TRP1"));
		Map<String, String> inBudget = Map.of("Scenario", "RPBudget", "Entity", "TRP1");

		// Adding budget puts two cells under RPBudget and TRP1.
		assertTrue(save(m, dim, org.getLong("id"), "TRP1", context, actual, budget).isSuccess());
		assertEquals(2, OlapServer.queryCells("RatePlanTestModel", inBudget).size());
		// Dropping budget again removes those cells, and the newest log is the edit message for
		// TRP1.
		assertTrue(save(m, dim, org.getLong("id"), "TRP1", context, actual).isSuccess());
		List<AppLogInfo> logs = LogServiceImpl.INSTANCE.getLogs();
		assertEquals("编号TRP1，修改成功", logs.get(logs.size() - 1).getOpDescription());
		assertEquals(0, OlapServer.queryCells("RatePlanTestModel", inBudget).size());

		assertEquals("“编码”已存在。", save(m, dim, 0L, "trp1", null).getAllErrorInfo().get(0).getMessage());
	}
}
