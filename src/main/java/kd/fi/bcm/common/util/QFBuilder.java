/*
 * Collects QFilters in call order; add and and do the same thing, and toArray returns a fresh
 * array each time.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件构造器：收集的条件以“与”连接
 */
public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder() {
	}

	public QFBuilder(String property, String cp, Object value) {
		add(property, cp, value);
	}

	public QFBuilder add(QFilter filter) {
		filters.add(filter);
		return this;
	}

	public QFBuilder add(String property, String cp, Object value) {
		return add(new QFilter(property, cp, value));
	}

	/**
	 * Alias of add for fluent chains; it does not nest conditions.
	 */
	public QFBuilder and(String property, String cp, Object value) {
		return add(property, cp, value);
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
