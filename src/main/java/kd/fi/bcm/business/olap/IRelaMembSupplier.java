package kd.fi.bcm.business.olap;

/**
 * Maps a member to a related member, such as an organisation to its relation member or "CurrentPeriod"
 * to the current period.
 */
public interface IRelaMembSupplier<K, V> {

	V access(K key);
}
