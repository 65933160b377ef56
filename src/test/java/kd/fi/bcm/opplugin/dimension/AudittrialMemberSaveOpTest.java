/*
 * Saves an audit trail member under a non-root parent. It checks that one log entry is written,
 * that the child's long number is built from the parent's, and that the parent's datasource is
 * cleared.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class AudittrialMemberSaveOpTest {

	@Test
	void savesTrailMemberAndClearsItsParentsDataSource() {
		MemberTree t = new MemberTree("AtTestModel", "AuditTrail", "bcm_audittrialmembertree");
		// The parent has longnumber AuditTrail!TATG and datasource manual, stored directly under
		// the root.
		DynamicObject parent = stored(t.tree, "model", t.model, "dimension", t.dim, "number", "TATG",
				"parent", t.root, "longnumber", "AuditTrail!TATG", "datasource", "manual");
		DynamicObject child = t.member("TATJ", "Journals", parent.getPkValue());
		assertTrue(t.save(child).isSuccess());
		assertEquals(1, MemberTree.logs("TATJ"));
		assertEquals("AuditTrail!TATG!TATJ", t.load(child.getPkValue()).getString("longnumber"));
		// The child's save empties the parent's datasource, which was manual.
		assertEquals("", t.load(parent.getPkValue()).getString("datasource"));
	}
}
