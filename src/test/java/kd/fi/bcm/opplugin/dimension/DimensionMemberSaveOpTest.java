/*
 * Exercises the user-defined member save through MemberTree in one scenario whose steps build on
 * each other. Saving a member fills its longnumber, clears the parent's isleaf flag and adds an
 * OLAP member. Enabling sharing on a copy clones the original's children beneath it, later
 * children follow, and turning sharing off removes them. The validator refuses a second
 * isoriginalcur member, a number differing only in case, and a label storage type on a member with
 * OLAP data.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DimensionMemberSaveOpTest {

	@Test
	void savesMemberUnderParentWithOlapMemberAndShareCopies() {
		MemberTree t = new MemberTree("UdTestModel", "UdCust", "bcm_userdefinedmembertree");
		DynamicObject c1 = t.member("UC01", "Customer 1", t.root);
		c1.set("isoriginalcur", true);
		assertTrue(t.save(c1).isSuccess());
		// The longnumber joins root and member numbers with "!": UdCust and UC01 give UdCust!UC01.
		assertEquals("UdCust!UC01", t.load(c1.getPkValue()).getString("longnumber"));
		assertFalse(t.load(t.root).getBoolean("isleaf"));
		assertEquals("UdCust", OlapServer.getMember("UdTestModel", "UdCust", "UC01").parent());

		DynamicObject group = t.member("UG01", "Group", t.root);
		t.save(group);
		// A copy of c1 under the group (storagetype "3", copyfrom c1), saved with
		// SaveServiceHelper so no save operation runs for it.
		DynamicObject share = t.member("UC01", "Customer 1", group.getPkValue());
		share.set("storagetype", "3");
		share.set("copyfrom", c1.getPkValue());
		stored(t.tree, "model", t.model, "dimension", t.dim, "number", "UC0101", "parent", c1.getPkValue(),
				"storagetype", "1");
		SaveServiceHelper.save(new DynamicObject[] { share });
		// The flag stays set until it is reset further down, so every save in between runs with
		// isNew true.
		ThreadCache.put("isNew", true);
		DynamicObject c2 = t.member("UC0102", "Customer 1.2", c1.getPkValue());
		assertTrue(t.save(c2).isSuccess());
		QFilter[] copies = new QFilter("parent", "=", share.getPkValue()).toArray();
		// Sharing is still off on the copy, so saving c2 clones nothing under it.
		assertFalse(QueryServiceHelper.exists(t.tree, copies));
		DynamicObject on = t.load(share.getPkValue());
		on.set("isshare", true);
		on.set("startshare", "false");
		assertTrue(t.save(on).isSuccess());
		// Enabling sharing clones c1's two children, UC0101 and UC0102, under the copy.
		assertEquals(2, QueryServiceHelper.query(t.tree, "id", copies).size());

		t.save(t.member("UC0103", "Customer 1.3", c1.getPkValue()));
		t.save(t.member("UC010201", "Customer 1.2.1", c2.getPkValue()));
		ThreadCache.put("isNew", false);
		// UC0103 makes three direct clones, and UC010201 lands under the clone of c2, as the next
		// query checks.
		assertEquals(3, QueryServiceHelper.query(t.tree, "id", copies).size());
		DynamicObject c2copy = QueryServiceHelper.queryOne(t.tree, "id", new QFilter("copyfrom", "=", c2.getPkValue()).toArray());
		assertEquals("UC010201", QueryServiceHelper.queryOne(t.tree, "number",
				new QFilter("parent", "=", c2copy.getLong("id")).toArray()).getString("number"));

		DynamicObject renamed = t.load(c1.getPkValue());
		renamed.set("name", "Key customer");
		assertTrue(t.save(renamed).isSuccess());
		DynamicObject second = t.load(group.getPkValue());
		second.set("isoriginalcur", true);
		assertEquals("已有其他维度成员选择原币，不允许再选择。", t.error(t.save(second)));
		assertEquals("Key customer", t.load(share.getPkValue()).getString("name"));
		DynamicObject off = t.load(share.getPkValue());
		off.set("isshare", false);
		off.set("startshare", "true");
		t.save(off);
		assertFalse(QueryServiceHelper.exists(t.tree, new QFilter("parent", "=", share.getPkValue()).toArray()));

		assertEquals("“编码”已存在。", t.error(t.save(t.member("uc01", "Other", t.root))));
		// A cell on UC0102 now holds data, which is what blocks storage type "5" below.
		OlapServer.writeCell("UdTestModel", Map.of("UdCust", "UC0102"), BigDecimal.ONE);
		DynamicObject label = t.load(c2.getPkValue());
		label.set("storagetype", "5");
		assertEquals("当前成员已经存在数据，存储类型不可以保存为标签。", t.error(t.save(label)));
	}
}
