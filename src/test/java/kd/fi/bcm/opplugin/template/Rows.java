package kd.fi.bcm.opplugin.template;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Building, storing and running rows for the tests. */
public final class Rows {

	private Rows() {
	}

	/** A new object of the entity (or a new row of an entry or multi-reference of owner) with the field values. */
	public static DynamicObject row(Object entityOrOwner, String entry, Object... fieldValues) {
		// With a null entry, entityOrOwner must be an entity name. Otherwise it must be a
		// DynamicObject, and the row is appended to its collection.
		DynamicObject row = entry == null ? BusinessDataServiceHelper.newDynamicObject((String) entityOrOwner)
				: ((DynamicObject) entityOrOwner).getDynamicObjectCollection(entry).addNew();
		// Values come as name-value pairs. An odd count fails with an index out of bounds.
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return row;
	}

	/**
	 * Stores without an operation key, for setup rows. The returned object carries its primary key
	 * after the save.
	 */
	public static DynamicObject stored(String entity, Object... fieldValues) {
		DynamicObject row = row(entity, null, fieldValues);
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	/** Runs the operation; returns "" when it succeeded, otherwise its messages joined by "|". */
	public static String run(String entity, String opKey, DynamicObject... rows) {
		OperationResult result = OperationHost.execute(entity, opKey, rows, Map.of());
		// Messages keep the order in which the result lists them.
		return result.isSuccess() ? ""
				: result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("|"));
	}
}
