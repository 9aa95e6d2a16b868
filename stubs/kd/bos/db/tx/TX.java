// Stand-in for the host platform's transactions (kd.bos.db): the in-memory tables have none.
package kd.bos.db.tx;

public class TX {

	public static TXHandle required() {
		return new TXHandle();
	}
}
