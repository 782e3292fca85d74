// Stand-in for the host platform's query service: flat rows of the selected field paths, through the ORM
// stand-in. query() answers plain objects whose properties are named by the select items.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        OrmStore.Result result = OrmStore.query(entity, fields, filters, orderBy, 0);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        RowMeta meta = result.rowMeta;
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(meta.getField(i).getName(), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.ids(entity, filters, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return OrmStore.ids(entity, filters, top);
    }

    /**
     * The algoKey argument is ignored in this stub, and the plain overload passes a top of -1.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        OrmStore.Result result = OrmStore.query(entity, fields, filters, orderBy, top);
        return new DataSet(result.rowMeta, result.rows);
    }
}
