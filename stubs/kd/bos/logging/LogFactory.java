// Stand-in for the host platform's log factory (kd.bos.logging): logs go to stderr.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		return new Log() {
			@Override
			public void error(String message) {
				System.err.println("[ERROR] " + cls.getSimpleName() + ": " + message);
			}

			@Override
			public void error(Throwable t) {
				System.err.println("[ERROR] " + cls.getSimpleName() + ": " + t);
			}
		};
	}
}
