package kd.fi.bcm.spread.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The dimensions of one part of a sheet (page, viewpoint, rows or columns of an area) with their members.
 */
public class Domain {

	private final List<IDimension> dimensions = new ArrayList<>();

	public List<IDimension> getDimensions() {
		return dimensions;
	}

	public List<IDimMember> getAllMembers() {
		return dimensions.stream().flatMap(d -> d.getMembers().stream()).collect(Collectors.toList());
	}

	/**
	 * Adds the member under the domain's own dimension of the same number, made on first use.
	 */
	public void addMember(IDimMember member) {
		IDimension dim = dimensions.stream().filter(d -> Objects.equals(d.getNumber(), member.getDimension().getNumber())).findFirst().orElse(null);
		if (dim == null) {
			dim = new Dimension("", member.getDimension().getNumber(), member.getDimension().getUqCode());
			dimensions.add(dim);
		}
		dim.getMembers().add(member);
	}
}
