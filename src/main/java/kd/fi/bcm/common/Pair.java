/*
 * Two values held in public mutable fields; onePair is shorthand for the constructor.
 */
package kd.fi.bcm.common;

/**
 * 二元组，两个值以公共字段直接读取
 */
public class Pair<A, B> {

	public A p1;

	public B p2;

	public Pair(A p1, B p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public static <A, B> Pair<A, B> onePair(A p1, B p2) {
		return new Pair<>(p1, p2);
	}
}
