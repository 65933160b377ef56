/*
 * Saves investment sheet-template entries, reusing the model and row helpers of
 * InvTemplateSaveOpTest. It checks that two entries may share a number and that a row with no data
 * classification is refused.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class InvSheetTplEntrySaveOpTest {

	/**
	 * Builds an entry with one row that has no entitycomb and blanks the fields named in empty.
	 */
	private static DynamicObject entries(DynamicObject model, String number, String... empty) {
		DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys");
		tpl.set("model", model);
		tpl.set("number", number);
		InvTemplateSaveOpTest.row(tpl, null, empty);
		return tpl;
	}

	@Test
	void storesEntriesWithRepeatedNumberAndRefusesMissingDimension() {
		DynamicObject model = InvTemplateSaveOpTest.model("IsteTestModel");
		DynamicObject first = entries(model, "S01");
		// The second entry has the same number S01 as the first.
		DynamicObject second = entries(model, "S01");
		OperationResult result = OperationHost.execute("bcm_invsheetttplentrys", "save",
				new DynamicObject[] { first, second, entries(model, "S02", "datasource") }, Map.of());
		// Both S01 entries are saved, so a repeated number is not refused here, unlike the
		// template save in InvTemplateSaveOpTest.
		assertEquals(List.of(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
		// The blanked datasource field is reported as 数据分类 in row 1.
		assertEquals("请填写“投资抵销分录”第1行“数据分类”字段", result.getAllErrorInfo().get(0).getMessage());
		// Only the two S01 entries are stored in the model.
		assertEquals(2, QueryServiceHelper.query("bcm_invsheetttplentrys", "id",
				new QFilter("model", "=", model.getPkValue()).toArray()).size());
	}
}
