// Stand-in for the host platform's query data set (kd.bos.algo): the rows of one query.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public interface DataSet extends Iterable<DynamicObject> {
}
