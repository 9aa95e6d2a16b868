package kd.fi.bcm.common;

/**
 * Mutable holder, usable from inside lambdas.
 */
public class Recorder<T> {

	private T record;

	public Recorder(T record) {
		this.record = record;
	}

	public T getRecord() {
		return record;
	}

	public void setRecord(T record) {
		this.record = record;
	}
}
