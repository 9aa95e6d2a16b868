/*
 * Carries a model, scenario, year and period id; only the model id has a getter.
 */
package kd.fi.bcm.business.model;

public class FilterOrgStructParam {

	private final long modelId;
	private final long sceneId;
	private final long yearId;
	private final long periodId;

	public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearId = yearId;
		this.periodId = periodId;
	}

	public long getModelId() {
		return modelId;
	}
}
