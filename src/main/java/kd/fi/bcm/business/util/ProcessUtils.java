package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;

public class ProcessUtils {

	/**
	 * The process a relation process's data is stored under (ERpt to Rpt, EIRpt to IRpt, ERAdj to RAdj);
	 * any other process is its own.
	 */
	public static String getRealProcess(String process) {
		return OrgRelaProcessMembPool.RELA_TO_REAL.getOrDefault(process, process);
	}
}
