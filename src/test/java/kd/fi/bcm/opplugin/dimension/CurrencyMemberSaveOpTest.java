/*
 * Saves two currency members under the root in one call, then checks that each number has exactly
 * one operation log and that the OLAP Currency dimension places TCNY directly under the dimension
 * root.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.olap.OlapServer;

class CurrencyMemberSaveOpTest {

	@Test
	void savesCurrenciesWithOneLogEach() {
		MemberTree t = new MemberTree("CurTestModel", "Currency", "bcm_currencymembertree");
		assertTrue(t.save(t.member("TCNY", "Renminbi", t.root), t.member("TUSD", "Dollar", t.root)).isSuccess());
		assertEquals(1, MemberTree.logs("TCNY"));
		assertEquals(1, MemberTree.logs("TUSD"));
		assertEquals("Currency", OlapServer.getMember("CurTestModel", "Currency", "TCNY").parent());
	}
}
