package kd.fi.bcm.common.enums.dimension;

/**
 * 系统维度及其成员实体
 */
public enum SysDimensionEnum {

	/** 科目 */
	Account("bcm_accountmember");

	/**
	 * The constant name equals DimTypesEnum.ACCOUNT's number, "Account".
	 */
	private final String memberMemberModel;

	SysDimensionEnum(String memberMemberModel) {
		this.memberMemberModel = memberMemberModel;
	}

	/**
	 * The member (non-tree) entity of the dimension.
	 */
	public String getMemberMemberModel() {
		return memberMemberModel;
	}
}
