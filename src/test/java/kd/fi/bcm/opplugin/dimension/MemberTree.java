package kd.fi.bcm.opplugin.dimension;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A model with one dimension whose member tree has a stored root, for the member-save tests. */
final class MemberTree {

	final String tree;
	final Object model;
	final Object dim;
	final Object root;

	MemberTree(String modelNumber, String dimNumber, String tree) {
		this.tree = tree;
		model = stored("bcm_model", "number", modelNumber, "begindate", java.sql.Date.valueOf("2024-01-01")).getPkValue();
		dim = stored("bcm_dimension", "model", model, "number", dimNumber, "membermodel", tree, "memberform", tree)
				.getPkValue();
		root = stored(tree, "model", model, "dimension", dim, "number", dimNumber, "longnumber", dimNumber,
				"storagetype", "1").getPkValue();
	}

	static DynamicObject stored(String entity, Object... fieldValues) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	/** A new stored leaf member under parent. */
	DynamicObject member(String number, String name, Object parent) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject(tree);
		Object[] fv = { "model", model, "dimension", dim, "parent", parent, "number", number, "name", name,
				"storagetype", "1", "aggoprt", "1", "isleaf", true, "isshare", false, "startshare", "false" };
		for (int i = 0; i < fv.length; i += 2) {
			m.set((String) fv[i], fv[i + 1]);
		}
		return m;
	}

	DynamicObject load(Object id) {
		return BusinessDataServiceHelper.loadSingle(id, tree);
	}

	OperationResult save(DynamicObject... members) {
		return OperationHost.execute(tree, "save", members, Map.of());
	}

	/** Operation logs written so far that name the member number. */
	static long logs(String number) {
		return LogServiceImpl.INSTANCE.getLogs().stream().filter(l -> l.getOpDescription().contains(number + "，")).count();
	}

	String error(OperationResult result) {
		return result.getAllErrorInfo().get(0).getMessage();
	}
}
