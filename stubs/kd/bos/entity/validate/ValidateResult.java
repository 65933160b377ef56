// Stand-in of the kd.bos platform API: the errors every validator of one operation has recorded so far.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final Set<Integer> errorDataIndexs = new LinkedHashSet<>();
	private final Set<String> reported = new HashSet<>();

	/** True while no validator has recorded an error, on any entity. */
	public boolean isSuccess() {
		return errors.isEmpty();
	}

	/** Indexes (ExtendedDataEntity.getDataEntityIndex) of the entities that have an error. */
	public Set<Integer> getErrorDataIndexs() {
		return errorDataIndexs;
	}

	public List<OperateErrorInfo> getErrors() {
		return errors;
	}

	void addError(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		Object pk = null;
		if (dataEntity != null) {
			errorDataIndexs.add(dataEntity.getDataEntityIndex());
			pk = dataEntity.getBillPkId();
		}
		// A validator that extends another the operation also runs reports the same rule once per entity (new entities
		// all have pk 0 while they are validated, so the entity is told by its index).
		if (!reported.add((dataEntity == null ? "" : dataEntity.getDataEntityIndex()) + "\n" + message))
			return;
		errors.add(new OperateErrorInfo(pk, message, level.name()));
	}
}
