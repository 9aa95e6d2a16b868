/*
 * Loads an extension model's field definitions once, when it is constructed, and getFieldEntry
 * then hands back that same list. The constructor reads the model row by id, then queries the
 * field rows that share its owning model and whose extmodel is its number.
 */
package kd.fi.bcm.business.extdata.model;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An extension model (bcm_extendsmodel) with its fields (bcm_extendsfield).
 */
public class ExtendsModel {

	private final List<FieldEntry> fieldEntry;

	public ExtendsModel(long id) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,model", new QFilter("id", "=", id).toArray());
		QFilter filter = new QFilter("model", "=", model.getLong("model"));
		filter.and("extmodel", "=", model.getString("number"));
		// Only number, name and the two flags are read; the mapped storage field is not kept.
		fieldEntry = QueryServiceHelper.query("bcm_extendsfield", "number,name,isnecessary,uniquecheck", filter.toArray()).stream()
				.map(r -> new FieldEntry(r.getString("number"), r.getString("name"), r.getBoolean("isnecessary"), r.getBoolean("uniquecheck")))
				.collect(Collectors.toList());
	}

	public List<FieldEntry> getFieldEntry() {
		return fieldEntry;
	}
}
