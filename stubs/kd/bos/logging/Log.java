// Stand-in for the host platform's logger (kd.bos.logging).
package kd.bos.logging;

public interface Log {

	void error(String message);

	void error(Throwable t);
}
