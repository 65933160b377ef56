/*
 * Saves account members through MemberTree for one cube. It checks that the offset flag lands in
 * accountpart, and that accountscale keeps a bcm_accountscale row in step, which is deleted when
 * cleared. Saving UserdefinedRate1 with addtext baritemaddsub adds BOYUserdefinedRate1 to the tree
 * and the cube, but MyUserdefinedRate2 with baritemaddlevel adds none. An enumerated member
 * without values is refused.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AccountMemberSaveOpTest {

	private static final String CUBE = "AccountTestModel";

	/**
	 * Builds a new member under the root with datatype 1 and the given addtext, which the test
	 * varies.
	 */
	private static DynamicObject member(MemberTree t, String number, String addtext) {
		DynamicObject a = t.member(number, number, t.root);
		a.set("datatype", "1");
		a.set("addtext", addtext);
		return a;
	}

	@Test
	void keepsPartAndScaleInStepAndAddsBeginningOfYearRate() {
		MemberTree t = new MemberTree(CUBE, "Account", "bcm_accountmembertree");
		// Existing rate members sit at dseq 1 and 2; the added BOY member is expected to slot
		// between them.
		stored(t.tree, "model", t.model, "dimension", t.dim, "number", "BOYUserdefinedRate", "parent", t.root, "dseq", 1);
		DynamicObject end = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "EndRate", "parent", t.root,
				"dseq", 2);

		DynamicObject cash = member(t, "AC100", "baritemaddlevel");
		cash.set("isaccountoffset", true);
		cash.set("accountscale", "3");
		assertTrue(t.save(cash).isSuccess());
		DynamicObject saved = t.load(cash.getPkValue());
		assertTrue(saved.getBoolean("accountpart.isaccountoffset"));
		// Saving writes one change record for the new member into bizchangerds.
		assertEquals(1, saved.getDynamicObjectCollection("bizchangerds").size());
		QFilter[] scaleOf = { new QFilter("model", "=", t.model), new QFilter("accountnumber", "=", "AC100") };
		assertEquals(3, QueryServiceHelper.queryOne("bcm_accountscale", "scale", scaleOf).getInt("scale"));

		// This edit clears accountscale, which should delete the scale row for AC100 in the model.
		saved.set("addtext", "edit");
		saved.set("accountscale", null);
		assertTrue(t.save(saved).isSuccess());
		assertNull(QueryServiceHelper.queryOne("bcm_accountscale", "scale", scaleOf));

		assertTrue(t.save(member(t, "UserdefinedRate1", "baritemaddsub")).isSuccess());
		DynamicObject boy = QueryServiceHelper.queryOne(t.tree, "dseq,member.number",
				new QFilter[] { new QFilter("model", "=", t.model), new QFilter("number", "=", "BOYUserdefinedRate1") });
		// BOYUserdefinedRate1 takes dseq 2, right after BOYUserdefinedRate at 1, and its
		// member.number matches its own number.
		assertEquals(2, boy.getInt("dseq"));
		assertEquals("BOYUserdefinedRate1", boy.getString("member.number"));
		// EndRate moved from dseq 2 to 3 to make room.
		assertEquals(3, t.load(end.getPkValue()).getInt("dseq"));
		assertNotNull(OlapServer.getMember(CUBE, "Account", "BOYUserdefinedRate1"));
		assertTrue(t.save(member(t, "MyUserdefinedRate2", "baritemaddlevel")).isSuccess());
		// Both the number and the addtext differ from UserdefinedRate1, and no BOY member reaches
		// the cube.
		assertNull(OlapServer.getMember(CUBE, "Account", "BOYUserdefinedRate2"));

		DynamicObject enumerated = member(t, "AC200", "baritemaddlevel");
		enumerated.set("datatype", "4");
		// datatype 4 with no enumeration chosen is refused, with a message asking to select enum
		// values.
		assertEquals("请选择枚举值。", t.error(t.save(enumerated)));
	}
}
