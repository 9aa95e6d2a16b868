// Stand-in for the remote formula service of the host (epm/far): a position whose formula is a plain
// number gets that number; any other formula is answered with ret=false and a code.
package kd.epm.far;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormulaMsService {

	public Map<String, Map<String, Object>> getBatchResultMap(Map<String, String> pos2formulas) {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		pos2formulas.forEach((pos, formula) -> {
			Map<String, Object> result = new HashMap<>();
			result.put("dto", formula);
			try {
				result.put("result", new BigDecimal(formula.trim()));
				result.put("ret", true);
				result.put("code", "0");
			} catch (NumberFormatException e) {
				result.put("result", null);
				result.put("ret", false);
				result.put("code", "UNSUPPORTED_FORMULA");
			}
			results.put(pos, result);
		});
		return results;
	}
}
