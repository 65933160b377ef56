/*
 * Checks that the guide-menu save operation copies newly added permission users from a menu down
 * to its descendants. The helper menu builds and saves a menu with etype "1" rows directly through
 * SaveServiceHelper, unlike the OperationHost saves under test. The helper users reloads the
 * stored rows, so each assertion reads what was persisted. The scenario is a root holding ann, a
 * child holding nobody, and a grandchild already holding ann whose only row is renumbered to seq
 * 5.
 */
package kd.fi.bcm.opplugin.guidemenu;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GuideMenuPermSaveOpTest {

	/**
	 * Builds one permission row per given user, each with etype "1", under the given parent, which
	 * may be null for a root, and stores the menu before returning it.
	 */
	private static DynamicObject menu(Object model, DynamicObject parent, DynamicObject... users) {
		DynamicObject menu = BusinessDataServiceHelper.newDynamicObject("bcm_guidemenu");
		menu.set("model", model);
		menu.set("parent", parent);
		for (DynamicObject user : users) {
			DynamicObject row = menu.getDynamicObjectCollection("guidepermentry").addNew();
			row.set("eusers", user);
			row.set("etype", "1");
		}
		SaveServiceHelper.save(new DynamicObject[] { menu });
		return menu;
	}

	/**
	 * Resolves a user by number through Rows.stored and returns its primary key as a long.
	 */
	private static long user(String number) {
		return (Long) stored("bos_user", "number", number).getPkValue();
	}

	/**
	 * Returns the user ids of the stored permission rows in row order, so the assertions depend on
	 * the order in which rows were added.
	 */
	private static List<Long> users(DynamicObject menu) {
		return BusinessDataServiceHelper.loadSingle(menu.getPkValue(), "bcm_guidemenu").getDynamicObjectCollection("guidepermentry")
				.stream().map(row -> row.getLong("eusers.id")).toList();
	}

	@Test
	void addedUsersReachEveryDescendantLackingThem() {
		DynamicObject model = stored("bcm_model", "number", "GuideMenuTestModel");
		long ann = user("gm01");
		long bob = user("gm02");
		DynamicObject root = menu(model.getPkValue(), null, BusinessDataServiceHelper.loadSingle(ann, "bos_user"));
		DynamicObject child = menu(model.getPkValue(), root);
		DynamicObject grandChild = menu(model.getPkValue(), child, BusinessDataServiceHelper.loadSingle(ann, "bos_user"));
		// Sets the grandchild's single row to seq 5, so a row appended later must be numbered
		// after 5 and not after the row count.
		DynamicObject renumbered = BusinessDataServiceHelper.loadSingle(grandChild.getPkValue(), "bcm_guidemenu");
		renumbered.getDynamicObjectCollection("guidepermentry").get(0).set("seq", 5);
		SaveServiceHelper.save(new DynamicObject[] { renumbered });

		DynamicObject edited = BusinessDataServiceHelper.loadSingle(root.getPkValue(), "bcm_guidemenu");
		// Only the type of an existing row changes here, and the child stays empty afterwards, so
		// editing a row passes nothing down.
		edited.getDynamicObjectCollection("guidepermentry").get(0).set("etype", "2");
		assertTrue(OperationHost.execute("bcm_guidemenu", "save", new DynamicObject[] { edited }, Map.of()).isSuccess());
		assertEquals(List.of(), users(child));

		// Bob is set as a raw id, while the earlier rows were given loaded user objects.
		DynamicObject row = edited.getDynamicObjectCollection("guidepermentry").addNew();
		row.set("eusers", bob);
		row.set("etype", "1");
		assertTrue(OperationHost.execute("bcm_guidemenu", "save", new DynamicObject[] { edited }, Map.of()).isSuccess());
		// The root keeps ann first, with bob appended after her.
		assertEquals(List.of(ann, bob), users(root));
		// The child receives only bob, because ann was not added in this save.
		assertEquals(List.of(bob), users(child));
		// The grandchild already had ann, so only bob is appended and no duplicate ann row is
		// added.
		assertEquals(List.of(ann, bob), users(grandChild));
		// Worked number: the existing row has seq 5, so the appended bob row gets 6.
		assertEquals(6, BusinessDataServiceHelper.loadSingle(grandChild.getPkValue(), "bcm_guidemenu")
				.getDynamicObjectCollection("guidepermentry").get(1).getInt("seq"));
	}
}
