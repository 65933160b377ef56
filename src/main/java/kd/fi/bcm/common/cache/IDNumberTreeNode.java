/*
 * Immutable id-and-number pair for a member-tree row, built by MemberReader from its id and number
 * columns.
 */
package kd.fi.bcm.common.cache;

/**
 * 缓存中的维度成员节点：成员 id 与编码
 */
public class IDNumberTreeNode {

	private final Long id;

	private final String number;

	public IDNumberTreeNode(Long id, String number) {
		this.id = id;
		this.number = number;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
