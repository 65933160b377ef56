/*
 * Runs forcedelete with appnumber eb on a model that has a report entity and budget task and
 * version rows, with no permission granted. The model and all three related rows are removed.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.dimension.ModelDeleteOpTest.exists;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.QueryServiceHelper;

class ModelForceDeleteOpTest {

	@Test
	void deletesModelWithReportsAndBudgetDataWithoutPermission() {
		DynamicObject model = stored("bcm_model", "number", "MfdoTestModel", "name", "强制删除");
		stored("bcm_reportentity", "model", model);
		stored("eb_tasklist", "model", model);
		stored("eb_controlversion", "model", model);

		// Unlike the plain delete, an existing report entity does not block this operation.
		assertTrue(OperationHost.execute("bcm_model", "forcedelete", new DynamicObject[] { model },
				Map.of("appnumber", "eb")).isSuccess());
		assertFalse(QueryServiceHelper.exists("bcm_model", model.getPkValue()));
		for (String entity : new String[] { "bcm_reportentity", "eb_tasklist", "eb_controlversion" }) {
			assertFalse(exists(entity, model.getPkValue()), entity);
		}
	}
}
