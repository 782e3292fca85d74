// Stand-in for the host platform's ORM entry: queries through the ORM stand-in.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entity, String fields) {
        return OrmStore.rowMeta(entity, fields);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        OrmStore.Result result = OrmStore.query(entity, fields, filters, orderBy, top);
        return new DataSet(result.rowMeta, result.rows);
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return OrmStore.ids(entity, filters, 0).size();
    }
}
