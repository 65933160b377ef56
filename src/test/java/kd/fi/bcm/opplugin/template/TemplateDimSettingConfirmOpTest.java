package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TemplateDimSettingConfirmOpTest {

	/** The model whose dimensions the validator lists as unused. */
	private static final long MODEL = 159036643012000768L;

	@Test
	void confirmsUpperCasedAreaAndRefusesUnusedDimensionOrBadRange() {
		Object entity = stored("bcm_dimension", "number", "E", "name", "Entity", "model", MODEL);
		Object account = stored("bcm_dimension", "number", "A", "name", "Account", "model", MODEL);
		Object period = stored("bcm_dimension", "number", "P", "name", "Period", "model", MODEL);
		Object member = stored("bcm_userdefinedmembertree", "number", "M1");
		DynamicObject setting = setting(entity, member, account, period, "a1:d10");
		assertEquals("", run("bcm_template_dimsetting", "confirm", setting));
		DynamicObject area = BusinessDataServiceHelper.loadSingle(setting.getPkValue(), "bcm_template_dimsetting")
				.getDynamicObjectCollection("areaentry").get(0);
		assertEquals("A1:D10", area.getString("arearange"));
		assertEquals("行列维设置中,还存在维度:[Period]未选择!", run("bcm_template_dimsetting", "confirm",
				setting(entity, member, account, account, "a1:d10")));
		assertEquals("第1行区域范围设置错误。请在行列维设置中至少包含开始和结束单元格位置。", run("bcm_template_dimsetting", "confirm",
				setting(entity, member, account, period, "a1")));
	}

	private static DynamicObject setting(Object view, Object member, Object rowDim, Object colDim, String range) {
		DynamicObject s = row("bcm_template_dimsetting", null);
		row(s, "viewentry", "viewdimension", view, "viewmemb", member);
		row(row(s, "pageentry", "pagedimension", view), "pagememb", "fbasedataid", member);
		DynamicObject area = row(s, "areaentry", "arearange", range, "startpoint", "b2");
		row(area, "rowdim", "fbasedataid", rowDim);
		row(area, "coldim", "fbasedataid", colDim);
		return s;
	}
}
