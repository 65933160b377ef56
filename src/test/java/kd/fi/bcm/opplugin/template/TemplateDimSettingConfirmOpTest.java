/*
 * Checks the confirm operation of the template dimension setting. A valid setting is stored with
 * its area range upper-cased. A setting that leaves one of the model's stored dimensions unplaced,
 * or that gives a one-cell range, is refused. The setting builder makes a view row and a page row
 * on one dimension, plus one area row with a row and a column dimension.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TemplateDimSettingConfirmOpTest {

	@Test
	void confirmsUpperCasedAreaAndRefusesUnusedDimensionOrBadRange() {
		// The dimension rows and the setting refer to the model by this pk.
		Object model = stored("bcm_model", "number", "TplDimModel").getPkValue();
		Object entity = stored("bcm_dimension", "number", "E", "name", "Entity", "model", model);
		Object account = stored("bcm_dimension", "number", "A", "name", "Account", "model", model);
		Object period = stored("bcm_dimension", "number", "P", "name", "Period", "model", model);
		Object member = stored("bcm_userdefinedmembertree", "number", "M1");
		// Entity fills view and page, Account the row and Period the column, so all three
		// dimensions of the model are placed.
		DynamicObject setting = setting(model, entity, member, account, period, "a1:d10");
		assertEquals("", run("bcm_template_dimsetting", "confirm", setting));
		DynamicObject area = BusinessDataServiceHelper.loadSingle(setting.getPkValue(), "bcm_template_dimsetting")
				.getDynamicObjectCollection("areaentry").get(0);
		assertEquals("A1:D10", area.getString("arearange"));
		// Account as both row and column leaves Period unplaced, and the message names it.
		assertEquals("行列维设置中,还存在维度:[Period]未选择!", run("bcm_template_dimsetting", "confirm",
				setting(model, entity, member, account, account, "a1:d10")));
		// The single cell a1 has no end cell; the message counts area rows from 1.
		assertEquals("第1行区域范围设置错误。请在行列维设置中至少包含开始和结束单元格位置。", run("bcm_template_dimsetting", "confirm",
				setting(model, entity, member, account, period, "a1")));
	}

	/**
	 * The view dimension also serves as the page dimension, and member fills both the view member
	 * and the page multi-reference row under fbasedataid.
	 */
	private static DynamicObject setting(Object model, Object view, Object member, Object rowDim, Object colDim, String range) {
		DynamicObject s = row("bcm_template_dimsetting", null, "model", model);
		row(s, "viewentry", "viewdimension", view, "viewmemb", member);
		row(row(s, "pageentry", "pagedimension", view), "pagememb", "fbasedataid", member);
		DynamicObject area = row(s, "areaentry", "arearange", range, "startpoint", "b2");
		row(area, "rowdim", "fbasedataid", rowDim);
		row(area, "coldim", "fbasedataid", colDim);
		return s;
	}
}
