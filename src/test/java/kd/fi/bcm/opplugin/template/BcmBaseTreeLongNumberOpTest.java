/*
 * Exercises the template-catalog save operation's derivation of longnumber, fullname and level.
 * The parent may be already stored or be saved in the same batch. Parent links are ids, so a child
 * saved alongside its parent needs that parent's id before either is stored.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

class BcmBaseTreeLongNumberOpTest {

	@Test
	void derivesFromStoredParentAndFromParentInSameBatch() {
		Object model = Rows.stored("bcm_model", "number", "TreeLongNumberModel");
		// The root is saved alone first, so the child's parent is already stored.
		DynamicObject root = row("bcm_templatecatalog", null, "number", "R", "name", "Reports", "model", model, "level", 1);
		assertEquals("", run("bcm_templatecatalog", "save", root));
		// Fixing the child's id up front lets the grandchild point at a parent that is not stored
		// yet.
		long childId = DBServiceHelper.genGlobalLongId();
		DynamicObject child = row("bcm_templatecatalog", null, "id", childId, "number", "B", "name", "Balance",
				"model", model, "parent", root.getPkValue());
		DynamicObject grandchild = row("bcm_templatecatalog", null, "number", "Q", "name", "Quarter", "model", model,
				"parent", childId);
		// Child and grandchild are saved in one batch, so the grandchild's path must come from the
		// child in the same batch.
		assertEquals("", run("bcm_templatecatalog", "save", child, grandchild));
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(grandchild.getPkValue(), "bcm_templatecatalog");
		// Numbers are joined with ".", names likewise for fullname, and the level counts the three
		// steps from the root.
		assertEquals("R.B.Q", stored.getString("longnumber"));
		assertEquals("Reports.Balance.Quarter", stored.getString("fullname"));
		assertEquals(3, stored.getInt("level"));
	}
}
