/*
 * Builds a fresh model, one dimension and its stored root, then creates, loads and saves members
 * of that dimension's tree for the member-save tests; logs reads the shared operation-log service.
 */
package kd.fi.bcm.opplugin.dimension;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.stored;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A model with one dimension whose member tree has a stored root, for the member-save tests. */
final class MemberTree {

	final String tree;
	final Object model;
	final Object dim;
	final Object root;

	MemberTree(String modelNumber, String dimNumber, String tree) {
		this.tree = tree;
		// The intercompany test relies on this 2024-01-01 begin date for its earliest-date check.
		model = stored("bcm_model", "number", modelNumber, "begindate", java.sql.Date.valueOf("2024-01-01")).getPkValue();
		dim = stored("bcm_dimension", "model", model, "number", dimNumber, "membermodel", tree, "memberform", tree)
				.getPkValue();
		// The root uses the dimension number as its number, longnumber and fullname, so children
		// get longnumbers like UdCust!UC01.
		root = stored(tree, "model", model, "dimension", dim, "number", dimNumber, "longnumber", dimNumber,
				"fullname", dimNumber, "storagetype", "1").getPkValue();
	}

	/** A new leaf member under parent, not yet stored. */
	DynamicObject member(String number, String name, Object parent) {
		return row(tree, null, "model", model, "dimension", dim, "parent", parent, "number", number, "name", name,
				"storagetype", "1", "aggoprt", "1", "isleaf", true, "isshare", false, "startshare", "false");
	}

	DynamicObject load(Object id) {
		return BusinessDataServiceHelper.loadSingle(id, tree);
	}

	OperationResult save(DynamicObject... members) {
		// All members go through a single save call with no variables.
		return OperationHost.execute(tree, "save", members, Map.of());
	}

	/** Operation logs written so far that name the member number. */
	static long logs(String number) {
		// The full-width comma after the number keeps prefixes apart: UC01 does not match a log
		// naming UC0102. Logs from earlier tests stay in the shared instance, so counts depend on
		// each member number being unique across tests.
		return LogServiceImpl.INSTANCE.getLogs().stream().filter(l -> l.getOpDescription().contains(number + "，")).count();
	}

	String error(OperationResult result) {
		return result.getAllErrorInfo().get(0).getMessage();
	}
}
