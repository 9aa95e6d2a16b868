// Stand-in for the host platform's service dispatcher (kd.bos.servicehelper): calls the named method of a
// local service object found by its service name.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;

import kd.epm.far.FormulaMsService;

public class DispatchServiceHelper {

	private static final Map<String, Object> SERVICES = Map.of("FormulaMsService", new FormulaMsService());

	public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
		Object service = SERVICES.get(serviceName);
		if (service == null) {
			throw new IllegalArgumentException("no service " + serviceName);
		}
		try {
			for (Method method : service.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
					return method.invoke(service, args);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
	}
}
