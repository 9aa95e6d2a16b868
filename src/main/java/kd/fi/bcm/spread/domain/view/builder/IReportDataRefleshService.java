/*
 * Contract for refreshing a report's sheet data, given the cube catalog and the org and period
 * suppliers.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public interface IReportDataRefleshService {

	boolean reflesh(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier,
			IRelaMembSupplier<String, String> periodSupplier);
}
