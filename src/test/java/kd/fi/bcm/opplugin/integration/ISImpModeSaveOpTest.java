/*
 * Checks that saving a new import mode stamps its creator and links it back to its scheme, and
 * that a second mode with the same number is cancelled. The helper save gives every mode the
 * number IM01 and the scheme's model, so any two calls on one scheme collide.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ISImpModeSaveOpTest {

	/**
	 * Fills in the fixed number IM01, the scheme, and the model taken from that scheme, then runs
	 * the save operation.
	 */
	private static OperationResult save(DynamicObject mode, DynamicObject scheme) {
		mode.set("number", "IM01");
		mode.set("scheme", scheme);
		mode.set("model", scheme.get("model"));
		return OperationHost.execute("bcm_isimportmode", "save", new DynamicObject[] { mode }, Map.of());
	}

	@Test
	void linksNewModeToSchemeAndCancelsRepeatedNumber() {
		// Stores a scheme whose model field holds a newly stored model.
		DynamicObject scheme = stored("bcm_isscheme", "model", stored("bcm_model"));

		DynamicObject mode = BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode");
		assertTrue(save(mode, scheme).isSuccess());
		// Reloads by the key that the save set on the mode object.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(mode.getPkValue(), "bcm_isimportmode");
		// The creator recorded is the user of the current request context.
		assertEquals(RequestContext.get().getUserId(), saved.getString("creator.id"));
		// After the save, the scheme's importmode field points at the new mode.
		assertEquals(mode.getPkValue(), BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_isscheme").get("importmode.id"));

		// A fresh object still gets IM01, so this save repeats the number.
		OperationResult repeated = save(BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode"), scheme);
		assertFalse(repeated.isSuccess());
		// The refusal is read from getMessage of the whole result, not from its error list.
		assertEquals("编码重复。", repeated.getMessage());
	}
}
