package kd.fi.bcm.business.olap.verify;

/**
 * Outcome of cube saves: how many cells were written.
 */
public class VerifyResult {

	private int saveCount;

	public VerifyResult() {
	}

	public VerifyResult(int saveCount) {
		this.saveCount = saveCount;
	}

	public void mergeVerifyResult(VerifyResult other) {
		saveCount += other.saveCount;
	}

	public int getSaveCount() {
		return saveCount;
	}
}
