/*
 * Checks the confirm of template member settings. A row or column is accepted when all its
 * dimension members are set or none are. It is refused when only some are.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class TemplateMembSettingConfirmOpTest {

	@Test
	void confirmsFullOrEmptyMembersAndRefusesPartlySetRowOrColumn() {
		Object account = stored("bcm_accountmembertree", "number", "MembSettingAcc");
		Object custom = stored("bcm_userdefinedmembertree", "number", "MembSettingUd");
		DynamicObject full = row("bcm_template_membsetting", null);
		row(full, "rowdimentry", "member1", account, "member2", custom);
		// A row with no members is accepted next to the full one.
		row(full, "rowdimentry");
		row(full, "coldimentry", "member1", account);
		assertEquals("", run("bcm_template_membsetting", "confirm", full));
		DynamicObject partRow = row("bcm_template_membsetting", null);
		row(partRow, "rowdimentry", "member1", account);
		// member2 is left empty in row 1, and the message numbers rows from 1.
		assertEquals("行维成员设置中...第1行维度成员不能为空!", run("bcm_template_membsetting", "confirm", partRow));
		DynamicObject partCol = row("bcm_template_membsetting", null);
		row(partCol, "coldimentry", "member2", custom);
		row(partCol, "coldimentry");
		// A column row that sets only member2 is enough to refuse the whole setting.
		assertEquals("列“列维成员设置中”上只要设置了一个维度成员,则该列上所有维度都需设置成员。",
				run("bcm_template_membsetting", "confirm", partCol));
	}
}
