// Stand-in for the host platform's save service: inserts new objects (giving them ids) and updates
// existing ones, with their entries, in one transaction.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject object : objects) {
                    OrmStore.save(object);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    public static Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }
}
