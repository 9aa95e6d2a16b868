package kd.fi.bcm.business.permission.cache;

/**
 * The model version (scenario, year, period) a member range is matched against.
 */
public class VersionParam {

	private final long modelId;
	private final long sceneId;
	private final long yearId;
	private final long periodId;

	public VersionParam(long modelId, long sceneId, long yearId, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearId = yearId;
		this.periodId = periodId;
	}
}
