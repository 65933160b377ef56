// Stand-in of the kd.bos platform API: base class of operation validators; every message blocks its entity.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	/** The entity key of the operation's form, set by the operation host. */
	protected String entityKey;
	protected ExtendedDataEntity[] dataEntities;
	protected ValidateContext validateContext;
	private String operateKey;
	private OperateOption option;

	/** Called by the operation host before validate(). */
	public void initialize(String entityKey, String operateKey, OperateOption option, ValidateContext context,
			ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
		this.validateContext = context;
		this.dataEntities = dataEntities;
	}

	public abstract void validate();

	public String getEntityKey() {
		return entityKey;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	/** Covers every error recorded so far in this operation, by any validator, on any entity. */
	public ValidateResult getValidateResult() {
		return validateContext.getValidateResults();
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.FatalError);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		validateContext.getValidateResults().addError(dataEntity, message, level);
	}
}
