/*
 * Saves an entity member through the bcm_entitymembertree save operation and checks what the save
 * creates in related dimensions. The fixtures give each dimension a stored root chain. The entity
 * carries a name record, a currency record and two business-change records, and is flagged as an
 * inner organisation. After the save, the records are completed, the currency appears in the
 * Currency and Process dimensions, and Entity, MyCompany and intercompany members exist. Clearing
 * the inner-organisation flag is refused while an intercompany cell holds data, and succeeds once
 * that cell is cleared.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class EntityMemberSaveOpTest {

	private static final String CUBE = "EntityTestModel";

	/** Stores the dimension and a chain of nodes; returns the dimension id and the last node id. */
	private static Object[] node(Object m, String dimNumber, String tree, String... numbers) {
		// Slot 1 starts null, so the first number is stored without a parent and each later one
		// goes under the previous. For example, Process then TCF gives TCF under Process, and
		// TCF's id is returned. Each longnumber is only the bare number.
		Object[] dimAndNode = { stored("bcm_dimension", "model", m, "number", dimNumber, "membermodel", tree, "memberform",
				tree).getPkValue(), null };
		for (String number : numbers) {
			dimAndNode[1] = stored(tree, "model", m, "dimension", dimAndNode[0], "number", number, "parent", dimAndNode[1],
					"longnumber", number).getPkValue();
		}
		return dimAndNode;
	}

	private static OperationResult save(DynamicObject entity) {
		return OperationHost.execute("bcm_entitymembertree", "save", new DynamicObject[] { entity }, Map.of());
	}

	/**
	 * Returns the parent number of the intercompany member EN1 in this model, or null when no such
	 * member exists, so the test can watch it appear and disappear.
	 */
	private static String icParent(Object m) {
		DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "parent.number",
				new QFilter[] { new QFilter("model", "=", m), new QFilter("number", "=", "EN1") });
		return ic == null ? null : ic.getString("parent.number");
	}

	@Test
	void storesMemberWithCurrencyIntercompanyAndMyCompanyMembers() {
		Object m = stored("bcm_model", "number", CUBE).getPkValue();
		Object[] group = node(m, "Entity", "bcm_entitymembertree", "EG1");
		node(m, "Currency", "bcm_currencymembertree", "Currency");
		node(m, "Process", "bcm_processmembertree", "Process", "TCF");
		node(m, "InternalCompany", "bcm_icmembertree", "InternalCompany", "ICEntity");
		node(m, "MyCompany", "bcm_mycompanymembertree", "MyCompany");
		Object currency = stored("bcm_currency", "number", "ETC", "name", "Test currency").getPkValue();

		DynamicObject e = row("bcm_entitymembertree", null, "model", m, "dimension", group[0], "parent", group[1], "number",
				"EN1", "name", "Org one", "storagetype", "1", "aggoprt", "1", "cslscheme",
				stored("bcm_cslscheme", "model", m, "number", "ECS").getPkValue(), "isinnerorg", true);
		// An empty name record; the save fills namerds with the entity's name, as checked after
		// reloading.
		e.getDynamicObjectCollection("namechangerds").addNew();
		e.getDynamicObjectCollection("currencychangerds").addNew().set("currencyrds", currency);
		DynamicObjectCollection biz = e.getDynamicObjectCollection("bizchangerds");
		biz.addNew().set("bizeffdate", new Date(1577836800000L));
		// The save closes the first record one day before the second starts: 1688169600000 minus
		// 86,400,000 ms is the 1688083200000 asserted below. The last record keeps no expiry.
		biz.addNew().set("bizeffdate", new Date(1688169600000L));
		assertTrue(save(e).isSuccess());

		DynamicObject saved = BusinessDataServiceHelper.loadSingle(e.getPkValue(), "bcm_entitymembertree");
		assertEquals("Org one", saved.getDynamicObjectCollection("namechangerds").get(0).getString("namerds"));
		assertEquals(new Date(1688083200000L), saved.getDynamicObjectCollection("bizchangerds").get(0).getDate("bizexpdate"));
		assertNull(saved.getDynamicObjectCollection("bizchangerds").get(1).getDate("bizexpdate"));
		assertEquals("Currency", OlapServer.getMember(CUBE, "Currency", "ETC").parent());
		assertEquals("TCF", OlapServer.getMember(CUBE, "Process", "ETC").parent());
		assertEquals("Process", QueryServiceHelper.queryOne("bcm_processmember", "dimension.number",
				new QFilter[] { new QFilter("model", "=", m), new QFilter("number", "=", "ETC") }).getString("dimension.number"));
		// The Entity member is named from the group and entity numbers joined by an underscore.
		assertNotNull(OlapServer.getMember(CUBE, "Entity", "EG1_EN1"));
		assertEquals("MyCompany", OlapServer.getMember(CUBE, "MyCompany", "EN1").parent());
		assertEquals("ICEntity", icParent(m));

		// Data on the EN1 intercompany intersection is what makes the flag change below fail.
		OlapServer.writeCell(CUBE, Map.of("Entity", "EN1", "InternalCompany", "EN1"), BigDecimal.TEN);
		saved.set("isinnerorg", false);
		assertEquals("往来组织已经存在报表数据(余额)，不能取消往来组织属性。", save(saved).getAllErrorInfo().get(0).getMessage());
		assertEquals("ICEntity", icParent(m));
		// Writing null clears the cell, so the same save now passes and removes the intercompany
		// member.
		OlapServer.writeCell(CUBE, Map.of("Entity", "EN1", "InternalCompany", "EN1"), null);
		assertTrue(save(saved).isSuccess());
		assertNull(icParent(m));
	}
}
