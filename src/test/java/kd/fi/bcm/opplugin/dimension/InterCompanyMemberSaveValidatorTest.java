/*
 * Checks the forbidden-record validation for an intercompany member that also has a shared copy, a
 * second TIE1 row with storagetype "3", with config parameter CM060 switched on for the model.
 * Saves are refused for no records, an open-started record after another, a first start later than
 * the model's 2024-01-01 begin date, and a one-day gap. Contiguous records save and tag the OLAP
 * member.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.OlapServer;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

class InterCompanyMemberSaveValidatorTest {

	/**
	 * Reloads the member and replaces its records with one per date pair. forbiddentype alternates
	 * by pair index (0, 1, 0 and so on), and a null string gives an open date.
	 */
	private static DynamicObject withRecords(MemberTree t, Object id, String... effExp) {
		DynamicObject m = t.load(id);
		DynamicObjectCollection records = m.getDynamicObjectCollection("forbiddenrecords");
		records.clear();
		for (int i = 0; i < effExp.length; i += 2) {
			DynamicObject r = records.addNew();
			r.set("forbiddentype", String.valueOf(i / 2 % 2));
			r.set("forbiddeneffdate", effExp[i] == null ? null : Date.valueOf(effExp[i]));
			r.set("forbiddenexpdate", effExp[i + 1] == null ? null : Date.valueOf(effExp[i + 1]));
		}
		return m;
	}

	@Test
	void versionedSharedMemberNeedsContinuousForbiddenRecordsAndTagsThem() {
		MemberTree t = new MemberTree("IcTestModel", "InternalCompany", "bcm_icmembertree");
		ConfigServiceHelper.setBoolParam((Long) t.model, "CM060", true);
		DynamicObject e1 = t.member("TIE1", "Entity 1", t.root);
		assertTrue(t.save(e1).isSuccess());
		stored(t.tree, "model", t.model, "dimension", t.dim, "number", "TIE1", "storagetype", "3");
		Object id = e1.getPkValue();

		assertEquals("请至少配置一条禁用记录。", t.error(t.save(withRecords(t, id))));
		assertEquals("禁用记录日期不连续或者存在重叠日期。", t.error(t.save(withRecords(t, id, "2024-01-01", "2024-06-30", null, null))));
		assertEquals("禁用记录最早开始日期不能晚于体系的起始日期。", t.error(t.save(withRecords(t, id, "2024-02-01", null))));
		// 2024-07-01 is missing between the pairs, so this counts as a gap.
		assertEquals("禁用记录日期不连续或者存在重叠日期。",
				t.error(t.save(withRecords(t, id, "2024-01-01", "2024-06-30", "2024-07-02", null))));

		assertTrue(t.save(withRecords(t, id, "2024-01-01", "2024-06-30", "2024-07-01", null)).isSuccess());
		assertEquals(List.of("forbidden_external", "forbidden_internal"), OlapServer.getMemberTags("IcTestModel",
				"InternalCompany", "TIE1").stream().map(OlapServer.MemberTag::tag).toList());
	}
}
