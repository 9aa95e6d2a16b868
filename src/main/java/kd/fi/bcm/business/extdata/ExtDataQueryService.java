package kd.fi.bcm.business.extdata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class ExtDataQueryService {

	/**
	 * The columns of the query's extension model that take part in the uniqueness check.
	 */
	public static List<String> getExtModelUniqueFields(EdQueryComInfo info) {
		QFilter filter = new QFilter("model", "=", info.getModelId());
		filter.and("extmodel", "=", info.getDatamodel());
		filter.and("uniquecheck", "=", true);
		return QueryServiceHelper.query("bcm_extendsfield", "number", filter.toArray()).stream().map(r -> r.getString("number"))
				.collect(Collectors.toList());
	}
}
