// Stand-in for the host platform's metadata cache. An entity's metadata is read from
// metadata/<entity>.json on the classpath, or from the entities registered at run time, which are kept in
// the database (table t_meta_entity) so that they last as long as it does.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile boolean registryReady;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = find(name);
        if (type == null) {
            throw new KDBizException("entity " + name + " does not exist");
        }
        return type;
    }

    /** The entity's type, or null when there is none. */
    public static MainEntityType find(String name) {
        if (name == null) {
            return null;
        }
        MainEntityType type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        String json = readResource(name);
        if (json == null) {
            List<Object[]> rows = DB.queryRows("select fjson from t_meta_entity where fnumber = ?", List.of(name));
            json = rows.isEmpty() ? null : (String) rows.get(0)[0];
        }
        if (json == null) {
            return null;
        }
        type = MainEntityType.parse(json);
        TYPES.put(name, type);
        return type;
    }

    /** Registers (publishes) an entity made at run time and creates its tables. */
    public static void register(MainEntityType type) {
        remove(type.getName());
        DB.execute(DBRoute.of("meta"), "insert into t_meta_entity(fnumber, fjson) values (?, ?)", new Object[] {type.getName(), type.getJson()});
        TYPES.put(type.getName(), type);
        OrmStore.ensureTables(type);
    }

    /** Removes an entity registered at run time; its tables are the caller's to drop. */
    public static void remove(String name) {
        ensureRegistry();
        MainEntityType type = TYPES.remove(name);
        if (type != null) {
            type.getAllEntities().values().forEach(entity -> OrmStore.forget(entity.getAlias()));
        }
        DB.execute(DBRoute.of("meta"), "delete from t_meta_entity where fnumber = ?", new Object[] {name});
    }

    private static String readResource(String name) {
        ensureRegistry();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void ensureRegistry() {
        if (!registryReady) {
            DB.execute(DBRoute.of("meta"), "create table if not exists t_meta_entity(fnumber varchar primary key, fjson varchar)");
            registryReady = true;
        }
    }
}
