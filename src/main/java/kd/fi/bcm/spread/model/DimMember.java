/*
 * A plain member of a Dimension, built from a name, number, long number and owning dimension. The
 * id, relation form, temp and react flags are filled in later through setters and default to 0,
 * null and false. Only the number can change after construction: resolve swaps in the real number
 * and keeps the previous one, and toString always prints whichever number is current.
 */
package kd.fi.bcm.spread.model;

public class DimMember implements IDimMember {

	private final String name;
	private String number;
	private final String longNumber;
	private final Dimension dimension;
	private long id;
	private String oriNumber;
	private String par_SonNum;
	private boolean temp;
	private boolean react;

	public DimMember(String name, String number, String longNumber, Dimension dimension) {
		this.name = name;
		this.number = number;
		this.longNumber = longNumber;
		this.dimension = dimension;
	}

	@Override
	public IDimension getDimension() {
		return dimension;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	/**
	 * A variable member (such as CurrentPeriod) resolved to a real member keeps the variable as its
	 * original number.
	 */
	public void resolve(String realNumber) {
		// getOriNumber stays null until resolve runs. A second call stores the first real number
		// as the original, not the variable, for example CurrentPeriod resolved to M03 and then to
		// M04 leaves M03.
		oriNumber = number;
		number = realNumber;
	}

	public String getOriNumber() {
		return oriNumber;
	}

	public String getLongNumber() {
		return longNumber;
	}

	@Override
	public String getPar_SonNum() {
		return par_SonNum;
	}

	public void setPar_SonNum(String par_SonNum) {
		this.par_SonNum = par_SonNum;
	}

	@Override
	public boolean isTemp() {
		return temp;
	}

	public void setTemp(boolean temp) {
		this.temp = temp;
	}

	/**
	 * A user-defined virtual attribute member, stored under its storage member.
	 */
	public boolean isReact() {
		return react;
	}

	public void setReact(boolean react) {
		this.react = react;
	}

	@Override
	public String toString() {
		return number;
	}
}
