// Stand-in for the host platform's business data service: loads whole objects (header and entries) through
// the ORM stand-in; the "cache" variants read the database as well.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(OrmStore.type(entity));
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return OrmStore.load(type, ids(pks)).toArray(new DynamicObject[0]);
    }

    /**
     * The fields argument is ignored here, so whole objects are loaded, whereas the platform's
     * version loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return OrmStore.load(OrmStore.type(entity), OrmStore.ids(entity, filters, 0)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject object = loadSingleFromCache(pk, entity);
        if (object == null) {
            throw new KDBizException("data " + pk + " of " + entity + " does not exist");
        }
        return object;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        List<DynamicObject> found = OrmStore.load(OrmStore.type(entity), ids(new Object[] {pk}));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<Object> ids = OrmStore.ids(entity, filters, 1);
        return ids.isEmpty() ? null : loadSingleFromCache(ids.get(0), entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(OrmStore.load(OrmStore.type(entity), ids(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(OrmStore.load(OrmStore.type(entity), OrmStore.ids(entity, filters, 0)));
    }

    /**
     * The fields argument is ignored, so every property of each object is loaded, unlike the
     * platform, which loads only those listed.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objects.forEach(object -> map.put(object.getPkValue(), object));
        return map;
    }

    private static List<Object> ids(Object[] pks) {
        return Arrays.asList(pks);
    }
}
