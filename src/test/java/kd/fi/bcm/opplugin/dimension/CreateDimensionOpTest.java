/*
 * Saves bcm_dimension records and checks what creation and rename do to member trees, check
 * templates and the OLAP cube. Creating Prod adds a root member and a PDNone member under it,
 * points check formulas lacking the new dimension at PDNone, and writes a change record. Editing
 * renames the root, sets the cube storage type and the dynamic flag, and refuses a used name. A
 * second test creates beside an empty check template and renames after the root's number has
 * changed.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class CreateDimensionOpTest {

	private static final String MODEL = "CdoTestModel";

	private static OperationResult save(DynamicObject dim) {
		return OperationHost.execute("bcm_dimension", "save", new DynamicObject[] { dim }, Map.of());
	}

	/**
	 * Finds a member of the dimension by number and reads the fields the assertions compare.
	 */
	private static DynamicObject tree(Object dimId, String number) {
		return QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id,name,longnumber,parent,storagetype",
				new QFilter("dimension", "=", dimId).and("number", "=", number).toArray());
	}

	@Test
	void createsDimensionWithItsMembersThenRenamesIt() {
		DynamicObject model = stored("bcm_model", "number", MODEL, "name", "Dimension test model");
		DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");
		tmpl.set("model", model);
		// The formula names accounts without a PD part; the second v already carries PD:P1.
		tmpl.getDynamicObjectCollection("entryentity").addNew().set("formula", "v('A:1001')=v('A:1002,PD:P1')");
		SaveServiceHelper.save(new DynamicObject[] { tmpl });

		// Short number PD, mapped to dim2, with storagetype 1 and isexcdycompute on.
		DynamicObject dim = row("bcm_dimension", null, "model", model, "number", "Prod", "name", "产品", "shortnumber", "PD",
				"membermodel", "bcm_userdefinedmembertree", "fieldmapped", "dim2", "storagetype", "1", "isexcdycompute", true);
		assertTrue(save(dim).isSuccess());
		Object dimId = dim.getPkValue();
		// PDNone is named 不区分产品 ("no distinction by product") and gets longnumber Prod!PDNone
		// under the Prod root.
		DynamicObject none = tree(dimId, "PDNone");
		assertEquals("不区分产品", none.getString("name"));
		assertEquals("Prod!PDNone", none.getString("longnumber"));
		assertEquals(tree(dimId, "Prod").getLong("id"), none.getLong("parent"));
		DynamicObject row = BusinessDataServiceHelper.loadSingle(tmpl.getPkValue(), "bcm_checktmpl")
				.getDynamicObjectCollection("entryentity").get(0);
		// Only the v without PD gets ,PD:PDNone appended, so v('A:1002,PD:P1') stays as it was.
		assertEquals("v('A:1001,PD:PDNone')=v('A:1002,PD:P1')", row.getString("formula"));
		// A detail scope row links sign userdefined2, matching fieldmapped dim2, to the PDNone
		// member id.
		DynamicObject scope = row.getDynamicObjectCollection("detailscope").get(0);
		assertEquals("userdefined2", scope.getString("sign"));
		assertEquals(none.getLong("id"), scope.getLong("memberid"));
		// With isexcdycompute on, the cube dimension is dynamic; turning it off below makes it
		// non-dynamic.
		assertTrue(OlapServer.isDimensionDynamic(MODEL, "Prod"));
		assertTrue(QueryServiceHelper.exists("bcm_dimchangerecord", new QFilter("dimension", "=", dimId).toArray()));

		DynamicObject edit = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
		edit.set("name", "产品线");
		edit.set("storagetype", "2");
		edit.set("isexcdycompute", false);
		assertTrue(save(edit).isSuccess());
		assertEquals("产品线", tree(dimId, "Prod").getString("name"));
		// storagetype 2 shows in the cube as DynamicCalc on the root member.
		assertEquals("DynamicCalc", OlapServer.getMember(MODEL, "Prod", "Prod").storageType());
		assertFalse(OlapServer.isDimensionDynamic(MODEL, "Prod"));

		edit.set("name", "不区分产品");
		// Renaming to the PDNone member's name is refused as a name already used in the dimension.
		assertEquals("该\"名称\"在当前维度的成员中已存在。", save(edit).getAllErrorInfo().get(0).getMessage());
		// prod differs from Prod only by case and has a new short number OT, yet it is refused as
		// a repeated short number or number.
		DynamicObject again = row("bcm_dimension", null, "model", model, "number", "prod", "name", "Other", "shortnumber", "OT");
		assertEquals("当前体系已存在相同简码或编码，请重新输入。", save(again).getAllErrorInfo().get(0).getMessage());
	}

	@Test
	void createsBesideEmptyCheckTemplateAndRenamesWithoutMemberOfItsNumber() {
		DynamicObject model = stored("bcm_model", "number", "CdoEmptyTmplModel", "name", "Empty template model");
		// This check template has no entry rows.
		stored("bcm_checktmpl", "model", model);
		DynamicObject dim = row("bcm_dimension", null, "model", model, "number", "Cust", "name", "客户", "shortnumber", "CU",
				"membermodel", "bcm_userdefinedmembertree", "fieldmapped", "dim3", "storagetype", "1");
		assertTrue(save(dim).isSuccess());
		DynamicObject root = BusinessDataServiceHelper.loadSingle(tree(dim.getPkValue(), "Cust").get("id"), "bcm_userdefinedmembertree");
		// Saved straight through SaveServiceHelper, so no dimension operation runs on this change.
		root.set("number", "CustOld");
		SaveServiceHelper.save(new DynamicObject[] { root });
		DynamicObject edit = BusinessDataServiceHelper.loadSingle(dim.getPkValue(), "bcm_dimension");
		edit.set("name", "客户线");
		assertTrue(save(edit).isSuccess());
		// The rename reached the root even though its number is no longer Cust.
		assertEquals("客户线", tree(dim.getPkValue(), "CustOld").getString("name"));
	}
}
