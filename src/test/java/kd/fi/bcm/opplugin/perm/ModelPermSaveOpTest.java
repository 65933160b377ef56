/*
 * Exercises the model-permission save operation: replacing a model's administrators writes audit
 * log lines, stores a shortened list of names, and refuses an empty list. The first state is
 * stored through SaveServiceHelper, so only the later save runs the operation and writes logs.
 */
package kd.fi.bcm.opplugin.perm;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ModelPermSaveOpTest {

	/**
	 * Goes through OperationHost so the save operation's validation and logging run, unlike
	 * SaveServiceHelper.save.
	 */
	private static OperationResult save(DynamicObject perm) {
		return OperationHost.execute("bcm_modelperm", "save", new DynamicObject[] { perm }, Map.of());
	}

	@Test
	void recordsAdministratorNamesAndLogsChanges() {
		DynamicObject model = stored("bcm_model", "number", "PermTestModel", "shownumber", "PTM", "name", "Perm model");
		DynamicObject ann = stored("bos_user", "number", "mp01", "name", "Ann");
		DynamicObject perm = row("bcm_modelperm", null, "model", model);
		row(perm, "modelpermentry", "eusers", ann);
		SaveServiceHelper.save(new DynamicObject[] { perm });

		// Reloads so the entry rows carry stored keys before they are cleared and replaced.
		perm = BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_modelperm");
		perm.getDynamicObjectCollection("modelpermentry").clear();
		for (String name : new String[] { "Bob Administrator-Of-Consolidation", "Carol Reviewer-Of-Reports" }) {
			row(perm, "modelpermentry", "eusers", stored("bos_user", "number", "mp-" + name.charAt(0), "name", name));
		}
		// Only the logs appended after this count belong to the save below; the sublist drops
		// older entries.
		int before = LogServiceImpl.INSTANCE.getLogs().size();
		assertEquals(true, save(perm).isSuccess());
		List<AppLogInfo> logs = LogServiceImpl.INSTANCE.getLogs().subList(before, LogServiceImpl.INSTANCE.getLogs().size());
		// The assigned users come first and the removed user second. Each user is written as
		// number-name followed by a space, inside the model's shownumber and name.
		assertEquals(List.of("“PTM Perm model”，指定管理员“mp-B-Bob Administrator-Of-Consolidation mp-C-Carol Reviewer-Of-Reports ”成功。",
				"“PTM Perm model”，移除管理员“mp01-Ann ”成功。"), logs.stream().map(AppLogInfo::getOpDescription).toList());
		// The names are joined by "、". The expected value is the first 45 characters of that text
		// (34 for Bob's name, 1 separator, 10 of Carol's) followed by "...".
		assertEquals("Bob Administrator-Of-Consolidation、Carol Revi...",
				BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_modelperm").getString("username"));

		perm.getDynamicObjectCollection("modelpermentry").clear();
		// With every entry row removed, the save is refused and asks for at least one
		// administrator.
		assertEquals("请指定至少一名管理员。", save(perm).getAllErrorInfo().get(0).getMessage());
	}
}
