// Stand-in for the host platform's OLAP member key (kd.bos.olap): the members of one cell in dimension order.
package kd.bos.olap.common;

public class MembersKey {

	private final String[] members;

	MembersKey(String[] members) {
		this.members = members;
	}

	public Object get(int i) {
		return members[i];
	}

	public String getKey(int i) {
		return members[i];
	}

	public int getCount() {
		return members.length;
	}
}
