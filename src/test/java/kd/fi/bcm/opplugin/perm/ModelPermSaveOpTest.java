package kd.fi.bcm.opplugin.perm;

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

	private static DynamicObject saved(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject user(String number, String name) {
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("number", number);
		user.set("name", name);
		return saved(user);
	}

	private static OperationResult save(DynamicObject perm) {
		return OperationHost.execute("bcm_modelperm", "save", new DynamicObject[] { perm }, Map.of());
	}

	@Test
	void recordsAdministratorNamesAndLogsChanges() {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		model.set("number", "PermTestModel");
		model.set("shownumber", "PTM");
		model.set("name", "Perm model");
		saved(model);
		DynamicObject ann = user("mp01", "Ann");
		DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
		perm.set("model", model);
		perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", ann);
		saved(perm);

		perm = BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_modelperm");
		perm.getDynamicObjectCollection("modelpermentry").clear();
		for (String name : new String[] { "Bob Administrator-Of-Consolidation", "Carol Reviewer-Of-Reports" }) {
			perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", user("mp-" + name.charAt(0), name));
		}
		int before = LogServiceImpl.INSTANCE.getLogs().size();
		assertEquals(true, save(perm).isSuccess());
		List<AppLogInfo> logs = LogServiceImpl.INSTANCE.getLogs().subList(before, LogServiceImpl.INSTANCE.getLogs().size());
		assertEquals(List.of("“PTM Perm model”，指定管理员“mp-B-Bob Administrator-Of-Consolidation mp-C-Carol Reviewer-Of-Reports ”成功。",
				"“PTM Perm model”，移除管理员“mp01-Ann ”成功。"), logs.stream().map(AppLogInfo::getOpDescription).toList());
		assertEquals("Bob Administrator-Of-Consolidation、Carol Revi...",
				BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_modelperm").getString("username"));

		perm.getDynamicObjectCollection("modelpermentry").clear();
		assertEquals("请指定至少一名管理员。", save(perm).getAllErrorInfo().get(0).getMessage());
	}
}
