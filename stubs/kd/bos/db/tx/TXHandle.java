// Stand-in for the host platform's transaction handle (kd.bos.db): marking a rollback and closing it do
// nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
