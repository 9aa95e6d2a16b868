package kd.fi.bcm.spread.domain.view;

import java.util.stream.Stream;

import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The sheet's common dimensions: page and viewpoint, and the filter members that replace "$Cur".
 */
public class Filter {

	private final PageDimDomain pageDomain = new PageDimDomain();
	private final ViewPointDimDomain viewPointDomain = new ViewPointDimDomain();
	private final Domain filterDomain = new Domain();

	public PageDimDomain getPageDomain() {
		return pageDomain;
	}

	public ViewPointDimDomain getViewPointDomain() {
		return viewPointDomain;
	}

	public Domain getFilterDomain() {
		return filterDomain;
	}

	private Stream<IDimMember> commonMembers() {
		return Stream.concat(pageDomain.getAllMembers().stream(), viewPointDomain.getAllMembers().stream());
	}

	/**
	 * The member number of the dimension in the page, else in the viewpoint; null when neither has it.
	 */
	public String getCommonFilterNum(String dimension) {
		return commonMembers().filter(m -> dimension.equals(m.getDimension().getNumber())).map(IDimMember::getNumber).findFirst().orElse(null);
	}

	public String getDimMember(String dimension) {
		return getCommonFilterNum(dimension);
	}

	public boolean isDimInCommonFilter(String dimension) {
		return getCommonFilterNum(dimension) != null;
	}

	public boolean isHasReactFixMember() {
		return commonMembers().anyMatch(m -> m instanceof DimMember && ((DimMember) m).isReact());
	}
}
