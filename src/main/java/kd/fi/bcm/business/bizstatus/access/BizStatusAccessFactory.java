package kd.fi.bcm.business.bizstatus.access;

public class BizStatusAccessFactory {

	/**
	 * Status checks a cube save may be told about.
	 */
	public enum StatusCodeEnum {
		NoPermControl(1), DataStageArchiveAccess(2), DataStageStatusAccess(3);

		private final Integer code;

		StatusCodeEnum(Integer code) {
			this.code = code;
		}

		public Integer getCode() {
			return code;
		}
	}
}
