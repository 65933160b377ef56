package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccountMemberSaveOpTest {

	private static final String CUBE = "AccountTestModel";

	private static DynamicObject stored(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	private static OperationResult save(DynamicObject account) {
		return OperationHost.execute("bcm_accountmembertree", "save", new DynamicObject[] { account }, Map.of());
	}

	private static DynamicObject member(Object m, Object dim, Object parent, String number, String addtext) {
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
		for (Object[] fv : new Object[][] { { "model", m }, { "dimension", dim }, { "parent", parent }, { "number", number },
				{ "name", number }, { "storagetype", "1" }, { "aggoprt", "1" }, { "datatype", "1" }, { "addtext", addtext } }) {
			a.set((String) fv[0], fv[1]);
		}
		return a;
	}

	@Test
	void keepsPartAndScaleInStepAndAddsBeginningOfYearRate() {
		Object m = stored("bcm_model", "number", CUBE).getPkValue();
		Object dim = stored("bcm_dimension", "model", m, "number", "Account", "membermodel", "bcm_accountmembertree",
				"memberform", "bcm_accountmembertree").getPkValue();
		DynamicObject root = stored("bcm_accountmembertree", "model", m, "dimension", dim, "number", "Account",
				"longnumber", "Account", "fullname", "Account");
		stored("bcm_accountmembertree", "model", m, "dimension", dim, "number", "BOYUserdefinedRate", "parent", root,
				"dseq", 1);
		DynamicObject end = stored("bcm_accountmembertree", "model", m, "dimension", dim, "number", "EndRate", "parent",
				root, "dseq", 2);

		DynamicObject cash = member(m, dim, root.getPkValue(), "AC100", "baritemaddlevel");
		cash.set("isaccountoffset", true);
		cash.set("accountscale", "3");
		assertTrue(save(cash).isSuccess());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(cash.getPkValue(), "bcm_accountmembertree");
		assertTrue(saved.getBoolean("accountpart.isaccountoffset"));
		assertEquals(1, saved.getDynamicObjectCollection("bizchangerds").size());
		QFilter[] scaleOf = { new QFilter("model", "=", m), new QFilter("accountnumber", "=", "AC100") };
		assertEquals(3, QueryServiceHelper.queryOne("bcm_accountscale", "scale", scaleOf).getInt("scale"));

		saved.set("addtext", "edit");
		saved.set("accountscale", null);
		assertTrue(save(saved).isSuccess());
		assertNull(QueryServiceHelper.queryOne("bcm_accountscale", "scale", scaleOf));

		assertTrue(save(member(m, dim, root.getPkValue(), "UserdefinedRate1", "baritemaddsub")).isSuccess());
		DynamicObject boy = QueryServiceHelper.queryOne("bcm_accountmembertree", "dseq,member.number",
				new QFilter[] { new QFilter("model", "=", m), new QFilter("number", "=", "BOYUserdefinedRate1") });
		assertEquals(2, boy.getInt("dseq"));
		assertEquals("BOYUserdefinedRate1", boy.getString("member.number"));
		assertEquals(3, BusinessDataServiceHelper.loadSingle(end.getPkValue(), "bcm_accountmembertree").getInt("dseq"));
		assertNotNull(OlapServer.getMember(CUBE, "Account", "BOYUserdefinedRate1"));

		DynamicObject enumerated = member(m, dim, root.getPkValue(), "AC200", "baritemaddlevel");
		enumerated.set("datatype", "4");
		assertEquals("请选择枚举值。", save(enumerated).getAllErrorInfo().get(0).getMessage());
	}
}
