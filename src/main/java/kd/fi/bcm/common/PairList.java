/*
 * Ordered list of pairs. addPair appends a new Pair of the two values.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;

public class PairList<A, B> extends ArrayList<Pair<A, B>> {

	private static final long serialVersionUID = 1L;

	public void addPair(A p1, B p2) {
		add(Pair.onePair(p1, p2));
	}
}
