/*
 * Checks saving process members: a child clears its parent's isleaf flag and logs once. Re-saving
 * EIRpt after a shared copy exists keeps its OLAP parent and gives the copy's group an aggregation
 * factor.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;

class ProcessMemberSaveOpTest {

	@Test
	void savingEIRptAggregatesItsSharesInOlap() {
		MemberTree t = new MemberTree("PrTestModel", "Process", "bcm_processmembertree");
		// ERpt starts as a stored leaf, so the save below must flip it.
		DynamicObject erpt = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "ERpt", "parent",
				t.root, "longnumber", "Process!ERpt", "isleaf", true);
		DynamicObject group = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "TPG", "parent",
				t.root, "longnumber", "Process!TPG");
		assertTrue(t.save(t.member("ERAdj", "Adjustment", erpt.getPkValue())).isSuccess());
		assertFalse(t.load(erpt.getPkValue()).getBoolean("isleaf"));
		DynamicObject eirpt = t.member("EIRpt", "Input report", erpt.getPkValue());
		assertTrue(t.save(eirpt).isSuccess());
		assertEquals(1, MemberTree.logs("EIRpt"));
		// A shared copy (storagetype "3") of EIRpt under TPG with aggoprt "2", the value read back
		// from TPG's first aggregation factor.
		stored(t.tree, "model", t.model, "dimension", t.dim, "number", "EIRpt", "parent", group.getPkValue(),
				"storagetype", "3", "aggoprt", "2", "copyfrom", eirpt.getPkValue());
		assertTrue(t.save(t.load(eirpt.getPkValue())).isSuccess());
		assertEquals("ERpt", OlapServer.getMember("PrTestModel", "Process", "EIRpt").parent());
		assertEquals(2, OlapServer.getAggFactors("PrTestModel", "Process", "TPG").get(0).aggOprt());
	}
}
