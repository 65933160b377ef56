/*
 * Immutable, serializable pair of a dimension member's id and number, built through newOne; either
 * value may be null, since no check is made.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * 一个维度成员：id 与编码
 */
public class SimpleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;

	private final String number;

	private SimpleItem(Long id, String number) {
		this.id = id;
		this.number = number;
	}

	public static SimpleItem newOne(Long id, String number) {
		return new SimpleItem(id, number);
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
