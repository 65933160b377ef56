package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 有序的二元组列表
 */
public class PairList<A, B> {

	/**
	 * Insertion order is kept; duplicates and nulls stay as given.
	 */
	private final List<Pair<A, B>> pairs = new ArrayList<>();

	public void addPair(A p1, B p2) {
		pairs.add(Pair.onePair(p1, p2));
	}

	public int size() {
		return pairs.size();
	}

	/**
	 * An index out of range throws IndexOutOfBoundsException.
	 */
	public Pair<A, B> getPair(int index) {
		return pairs.get(index);
	}

	/**
	 * The backing list itself, not a copy: sorting it reorders what getPair returns.
	 */
	public List<Pair<A, B>> toList() {
		return pairs;
	}
}
