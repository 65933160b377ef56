/*
 * Saves a project member, expecting no operation log and a Stored OLAP member, then refuses a
 * member whose name is empty, reading the first error.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.olap.OlapServer;

class ProjectMemberSaveOpTest {

	@Test
	void savesProjectWithoutLogAndRefusesEmptyName() {
		MemberTree t = new MemberTree("PjTestModel", "Project", "bcm_eb_projectmembertree");
		assertTrue(t.save(t.member("TPJ1", "Project 1", t.root)).isSuccess());
		assertEquals(0, MemberTree.logs("TPJ1"));
		assertEquals("Stored", OlapServer.getMember("PjTestModel", "Project", "TPJ1").storageType());
		assertEquals("名称不能为空。", t.error(t.save(t.member("TPJ2", "", t.root))));
	}
}
