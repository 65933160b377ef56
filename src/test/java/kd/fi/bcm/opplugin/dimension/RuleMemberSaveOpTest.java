/*
 * Saves two rule members in one call, one with storagetype "2", and checks one log each, a
 * DynamicCalc OLAP member and the model's CM006 parameter set afterwards.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;

class RuleMemberSaveOpTest {

	@Test
	void savesDynamicRuleMemberAndLocksTheUpgradeOnce() {
		MemberTree t = new MemberTree("RuTestModel", "Rule", "bcm_rulemembertree");
		DynamicObject rule = t.member("TRU1", "Rule 1", t.root);
		// Storage type "2" is what shows up as DynamicCalc in OLAP.
		rule.set("storagetype", "2");
		assertTrue(t.save(rule, t.member("TRU2", "Rule 2", t.root)).isSuccess());
		assertEquals(1, MemberTree.logs("TRU1"));
		assertEquals(1, MemberTree.logs("TRU2"));
		assertEquals("DynamicCalc", OlapServer.getMember("RuTestModel", "Rule", "TRU1").storageType());
		assertTrue(kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.getBoolParam((Long) t.model, "CM006"));
	}
}
