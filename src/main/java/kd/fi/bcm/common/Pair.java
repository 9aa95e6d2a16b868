/*
 * Mutable two-value holder with public fields. toString gives "(p1, p2)".
 */
package kd.fi.bcm.common;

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

	@Override
	public String toString() {
		return "(" + p1 + ", " + p2 + ")";
	}
}
