/*
 * Follows a versioned scene through several saves. A versioned, dynamically calculated scene that
 * quotes another becomes an aggregation factor of the quoted scene in OLAP. The factor moves when
 * the quote changes or versioning is toggled. Periods added to the quoted scene reach the version,
 * and a history setting reaches a stored copy of the quoted scene. A batch containing a preset
 * number is refused.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;

class SceneMemberSaveOpTest {

	private static final String CUBE = "SceneTestModel";

	@Test
	void versionedSceneQuotesAnotherInOlapAndFollowsItsPeriods() {
		MemberTree t = new MemberTree(CUBE, "Scenario", "bcm_scenemembertree");
		// An exchange-rate entity in the model; it is the single key of the version's org point
		// scope checked below.
		stored("bcm_entitymembertree", "model", t.model, "number", "SRP1", "isexchangerate", true);
		DynamicObject actual = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "SActual",
				"parent", t.root, "aggoprt", "1", "storagetype", "1");
		DynamicObject budget = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "SBudget", "name", "Budget",
				"parent", t.root, "aggoprt", "1", "storagetype", "1");
		Object period = stored("bcm_periodmembertree", "model", t.model, "number", "SM01").getPkValue();

		DynamicObject version = t.member("SV1", "V1", t.root);
		version.set("aggoprt", "5");
		version.set("storagetype", "2");
		version.set("isversioned", true);
		version.set("scenequote", actual.getPkValue());
		// SV1 must become SActual's first aggregation factor, with SActual as its piecewise org.
		assertTrue(t.save(version).isSuccess());
		assertEquals("SV1", OlapServer.getAggFactors(CUBE, "Scenario", "SActual").get(0).member());
		assertEquals("DynamicCalc", OlapServer.getMember(CUBE, "Scenario", "SV1").storageType());
		assertEquals("SActual", OlapServer.findOrgPiecewise(CUBE, "SV1"));
		assertEquals(List.of("SRP1"), List.copyOf(OlapServer.getOrgPointScope(CUBE, "SV1").keySet()));

		DynamicObject requoted = t.load(version.getPkValue());
		requoted.set("scenequote", budget.getPkValue());
		assertTrue(t.save(requoted).isSuccess());
		assertTrue(OlapServer.getAggFactors(CUBE, "Scenario", "SActual").isEmpty());
		assertEquals("SV1", OlapServer.getAggFactors(CUBE, "Scenario", "SBudget").get(0).member());
		// Off then on: the factor ends on SBudget, the current quote.
		for (boolean on : new boolean[] { false, true }) {
			DynamicObject toggled = t.load(version.getPkValue());
			toggled.set("isversioned", on);
			assertTrue(t.save(toggled).isSuccess());
		}
		assertEquals("SV1", OlapServer.getAggFactors(CUBE, "Scenario", "SBudget").get(0).member());
		DynamicObject second = versioned(t, "SV3", actual);
		// Both versions quote SActual, which ends with two factors; the second row of the batch
		// gets status C.
		assertTrue(t.save(versioned(t, "SV2", actual), second).isSuccess());
		assertEquals(2, OlapServer.getAggFactors(CUBE, "Scenario", "SActual").size());
		assertEquals("C", t.load(second.getPkValue()).getString("status"));

		DynamicObject quoted = t.load(budget.getPkValue());
		// A period added to the quoted scene shows up in the version's sceneperiod.
		quoted.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", period);
		assertTrue(t.save(quoted).isSuccess());
		assertEquals(1, t.load(version.getPkValue()).getDynamicObjectCollection("sceneperiod").size());

		// A storagetype "3" copy of SBudget; enablehisrec set on the original reaches it.
		Object copy = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "SBudget", "parent", t.root,
				"storagetype", "3", "copyfrom", budget.getPkValue()).getPkValue();
		DynamicObject history = t.load(budget.getPkValue());
		history.set("dchangetype", "2");
		history.set("enablehisrec", "1");
		assertTrue(t.save(history).isSuccess());
		assertEquals("1", t.load(copy).getString("enablehisrec"));

		DynamicObject preset = row(t.tree, null, "model", t.model, "dimension", t.dim, "number", "mrpt", "name", "Monthly");
		// The valid SV4 and the preset-numbered row share one call, and the first error is the
		// preset message.
		assertEquals("不可创建与预置成员相同编码的成员。", t.error(t.save(t.member("SV4", "V4", t.root), preset)));
	}

	/**
	 * Same settings as SV1: aggoprt 5, storagetype 2, versioned, quoting the given scene.
	 */
	private static DynamicObject versioned(MemberTree t, String number, DynamicObject quote) {
		DynamicObject v = t.member(number, number, t.root);
		v.set("aggoprt", "5");
		v.set("storagetype", "2");
		v.set("isversioned", true);
		v.set("scenequote", quote.getPkValue());
		return v;
	}
}
