package kd.fi.bcm.common;

import java.util.Map;

/**
 * Relation processes, each with the real process its data is stored under.
 */
public class OrgRelaProcessMembPool {

	public static final Map<String, String> RELA_TO_REAL = Map.of("ERpt", "Rpt", "EIRpt", "IRpt", "ERAdj", "RAdj");

	public static boolean isRelaProcess(String process) {
		return process != null && RELA_TO_REAL.containsKey(process);
	}
}
