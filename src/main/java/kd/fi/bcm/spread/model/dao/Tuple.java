/*
 * A mutable pair with public fields; newOne is a shorthand for the constructor.
 */
package kd.fi.bcm.spread.model.dao;

public class Tuple<K, V> {

	public K k;
	public V v;

	public Tuple(K k, V v) {
		this.k = k;
		this.v = v;
	}

	public static <K, V> Tuple<K, V> newOne(K k, V v) {
		return new Tuple<>(k, v);
	}
}
