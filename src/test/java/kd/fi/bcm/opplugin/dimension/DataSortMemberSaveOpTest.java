/*
 * Saves two data-sort members under the root in one call, then checks that TDS2 has exactly one
 * operation log and that OLAP places TDS1 directly under the DataSort root.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.olap.OlapServer;

class DataSortMemberSaveOpTest {

	@Test
	void savesDataSortsWithOneLogEach() {
		MemberTree t = new MemberTree("DsTestModel", "DataSort", "bcm_datasortmembertree");
		assertTrue(t.save(t.member("TDS1", "Actual", t.root), t.member("TDS2", "Budget", t.root)).isSuccess());
		assertEquals(1, MemberTree.logs("TDS2"));
		assertEquals("DataSort", OlapServer.getMember("DsTestModel", "DataSort", "TDS1").parent());
	}
}
