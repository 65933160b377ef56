/*
 * Saves change type members and checks two things. datafromnum is only validated once the model's
 * isCusConfigDataFromOfCT parameter is on. A balance direction change is passed on to a
 * storagetype 3 member whose copyfrom is the original.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

class ChangeTypeMemberSaveOpTest {

	@Test
	void refusesMalformedDataFromWhenTheModelChecksIt() {
		MemberTree t = new MemberTree("CtTestModel", "ChangeType", "bcm_changetypemembertree");
		DynamicObject loose = t.member("TCT1", "Opening", t.root);
		// "..x" passes while the model parameter is still off.
		loose.set("datafromnum", "..x");
		assertTrue(t.save(loose).isSuccess());
		assertEquals(1, MemberTree.logs("TCT1"));
		// The copy is stored directly with the same number and points back to the original through
		// copyfrom.
		Object copy = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "TCT1", "parent", t.root,
				"storagetype", "3", "copyfrom", loose.getPkValue()).getPkValue();
		DynamicObject credit = t.load(loose.getPkValue());
		credit.set("baldirection", "-1");
		assertTrue(t.save(credit).isSuccess());
		// The copy was not saved again, yet it now has the original's -1.
		assertEquals("-1", t.load(copy).getString("baldirection"));

		ConfigServiceHelper.setBoolParam((Long) t.model, "isCusConfigDataFromOfCT", true);
		DynamicObject bad = t.member("TCT2", "Closing", t.root);
		bad.set("datafromnum", "-x");
		// "-x" is refused once the parameter is on; the message starts by allowing only half-width
		// digits.
		assertTrue(t.error(t.save(bad)).startsWith("“数据来源于”的值只可包含半角数字"));
		// "CT.01" passes with the check on.
		bad.set("datafromnum", "CT.01");
		assertTrue(t.save(bad).isSuccess());
	}
}
