// Stand-in for the host platform's ORM engine: reads and writes entities in the tables of their metadata.
// A field path ("entry.field", "ref.number", "id", "ref_id") becomes a column, joining referenced
// entities' and entries' tables on the way; a bare field of an entry joins that entry. Tables and
// missing columns are created from the metadata the first time an entity is used.
package kd.bos.orm;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final DBRoute ROUTE = DBRoute.of("orm");
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*");

    private OrmStore() {
    }

    /** A query's result: its layout and rows. */
    public static final class Result {
        public final RowMeta rowMeta;
        public final List<Object[]> rows;

        Result(RowMeta rowMeta, List<Object[]> rows) {
            this.rowMeta = rowMeta;
            this.rows = rows;
        }
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        return type;
    }

    /** Creates the tables of every entity whose metadata is on the classpath. */
    public static void ensureAllTables() throws Exception {
        Enumeration<URL> dirs = OrmStore.class.getClassLoader().getResources("metadata");
        while (dirs.hasMoreElements()) {
            URL dir = dirs.nextElement();
            if (!"file".equals(dir.getProtocol())) {
                continue;
            }
            try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                for (Path file : files.collect(Collectors.toList())) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".json")) {
                        type(name.substring(0, name.length() - 5));
                    }
                }
            }
        }
    }

    public static void ensureTables(EntityType type) {
        if (!READY.add(type.getAlias())) {
            return;
        }
        boolean entry = type.getParent() != null;
        DB.execute(ROUTE, "create table if not exists " + type.getAlias() + " (fid " + (type.isTextPk() ? "varchar" : "bigint")
                + " primary key" + (entry ? ", fparentid bigint, fseq int default 0" : "") + ")");
        for (FieldProp field : fields(type)) {
            MainEntityType ref = field.getRefEntity() == null ? null : EntityMetadataCache.find(field.getRefEntity());
            String columnType = ref != null && ref.isTextPk() ? "VARCHAR" : field.getColumnType();
            DB.execute(ROUTE, "alter table " + type.getAlias() + " add column if not exists " + field.getAlias() + " " + columnType);
        }
        type.getEntries().values().forEach(OrmStore::ensureTables);
    }

    /** Forgets that a table was made, after it was dropped. */
    public static void forget(String table) {
        READY.remove(table);
    }

    private static List<FieldProp> fields(EntityType type) {
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties().values()) {
            String alias = property.getAlias();
            if (property instanceof FieldProp && !"fid".equals(alias) && !"fparentid".equals(alias) && !"fseq".equals(alias)) {
                fields.add((FieldProp) property);
            }
        }
        return fields;
    }

    // ---------------------------------------------------------------- queries

    private static final class Sql {
        final MainEntityType main;
        final StringBuilder from;
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
            this.from = new StringBuilder(main.getAlias() + " t0");
        }

        /** [column, field or null]; null when the path is not a field of the entity. */
        Object[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            EntityType ctx = main;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                FieldProp field = ctx.getField(seg);
                if (field == null && "id".equals(seg)) {
                    return last ? new Object[] {alias + ".fid", null} : null;
                }
                if (field == null && "seq".equals(seg) && ctx != main) {
                    return last ? new Object[] {alias + ".fseq", null} : null;
                }
                if (field == null && seg.endsWith("_id")) {
                    FieldProp ref = ctx.getField(seg.substring(0, seg.length() - 3));
                    if (ref != null && ref.getRefEntity() != null && last) {
                        return new Object[] {alias + "." + ref.getAlias(), null};
                    }
                }
                if (field != null) {
                    if (last) {
                        return new Object[] {alias + "." + field.getAlias(), field};
                    }
                    MainEntityType ref = field.getRefEntity() == null ? null : EntityMetadataCache.find(field.getRefEntity());
                    if (ref == null) {
                        return null;
                    }
                    ensureTables(ref);
                    key += "." + seg;
                    alias = join(key, ref.getAlias(), "fid", alias + "." + field.getAlias());
                    ctx = ref;
                    continue;
                }
                List<EntityType> chain = entryChain(ctx, seg);
                if (chain == null) {
                    return null;
                }
                for (EntityType entry : chain) {
                    key += "." + entry.getName();
                    alias = join(key, entry.getAlias(), "fparentid", alias + ".fid");
                    ctx = entry;
                }
                if (ctx.getName().equals(seg)) {
                    if (last) {
                        return new Object[] {alias + ".fid", null};
                    }
                } else {
                    i--;
                }
            }
            return null;
        }

        private String join(String key, String table, String column, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                from.append(" left join ").append(table).append(' ').append(alias).append(" on ").append(alias).append('.')
                    .append(column).append(" = ").append(on);
            }
            return alias;
        }

        /** A field path or an expression over field paths, as SQL. */
        String expr(String text) {
            Object[] column = text.matches("\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*") ? resolve(text) : null;
            if (column != null) {
                return (String) column[0];
            }
            Matcher matcher = TOKEN.matcher(text);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                String token = matcher.group();
                Object[] resolved = token.startsWith("'") ? null : resolve(token);
                matcher.appendReplacement(out, Matcher.quoteReplacement(resolved == null ? token : (String) resolved[0]));
            }
            matcher.appendTail(out);
            return out.toString();
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    parts.add("(" + filter.toSql(this::expr, params) + ")");
                }
            }
            return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
        }
    }

    private static List<EntityType> entryChain(EntityType ctx, String name) {
        for (EntityType entry : ctx.getEntries().values()) {
            if (entry.getName().equals(name) || entry.getField(name) != null) {
                return new ArrayList<>(Collections.singletonList(entry));
            }
            List<EntityType> below = entryChain(entry, name);
            if (below != null) {
                below.add(0, entry);
                return below;
            }
        }
        return null;
    }

    private static List<String> split(String fields) {
        return Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).collect(Collectors.toList());
    }

    public static RowMeta rowMeta(String entity, String fields) {
        return query(entity, fields, null, null, 0, false).rowMeta;
    }

    public static Result query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return query(entity, fields, filters, orderBy, top, true);
    }

    private static Result query(String entity, String fields, QFilter[] filters, String orderBy, int top, boolean run) {
        Sql sql = new Sql(type(entity));
        List<String> columns = new ArrayList<>();
        List<FieldProp> props = new ArrayList<>();
        List<Field> metaFields = new ArrayList<>();
        for (String item : split(fields)) {
            String[] parts = item.split("(?i)\\s+as\\s+");
            Object[] column = sql.resolve(parts[0]);
            if (column == null) {
                throw new KDBizException("field " + parts[0] + " of entity " + entity + " does not exist");
            }
            FieldProp prop = (FieldProp) column[1];
            columns.add((String) column[0]);
            props.add(prop);
            metaFields.add(new Field(parts.length > 1 ? parts[1].trim() : parts[0], prop == null ? DataType.LongType : prop.getDataType()));
        }
        RowMeta rowMeta = new RowMeta(metaFields.toArray(new Field[0]));
        if (!run) {
            return new Result(rowMeta, null);
        }
        String where = sql.where(filters);
        StringBuilder text = new StringBuilder("select ").append(String.join(", ", columns)).append(" from ").append(sql.from).append(where);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> order = new ArrayList<>();
            for (String item : split(orderBy)) {
                String[] parts = item.split("\\s+");
                order.add(sql.expr(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            text.append(" order by ").append(String.join(", ", order));
        }
        if (top > 0) {
            text.append(" limit ").append(top);
        }
        List<Object[]> rows = DB.queryRows(text.toString(), sql.params);
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = props.get(i) == null ? row[i] : props.get(i).fromColumn(row[i]);
            }
        }
        return new Result(rowMeta, rows);
    }

    public static List<Object> ids(String entity, QFilter[] filters, int top) {
        Sql sql = new Sql(type(entity));
        String where = sql.where(filters);
        String text = "select distinct t0.fid from " + sql.from + where + " order by t0.fid" + (top > 0 ? " limit " + top : "");
        return DB.queryRows(text, sql.params).stream().map(row -> row[0]).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- objects

    public static List<DynamicObject> load(MainEntityType type, List<Object> pks) {
        ensureTables(type);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        pks.forEach(pk -> byId.put(pk(type, pk), null));
        for (DynamicObject object : loadRows(type, "fid", new ArrayList<>(byId.keySet()))) {
            byId.put(object.getPkValue(), object);
        }
        List<DynamicObject> objects = byId.values().stream().filter(o -> o != null).collect(Collectors.toList());
        loadEntries(type, objects);
        return objects;
    }

    private static List<DynamicObject> loadRows(EntityType type, String key, List<Object> ids) {
        List<DynamicObject> objects = new ArrayList<>();
        if (ids.isEmpty()) {
            return objects;
        }
        List<FieldProp> fields = fields(type);
        boolean entry = type.getParent() != null;
        StringBuilder sql = new StringBuilder("select fid").append(entry ? ", fparentid, fseq" : "");
        fields.forEach(field -> sql.append(", ").append(field.getAlias()));
        sql.append(" from ").append(type.getAlias()).append(" where ").append(key).append(" in (")
            .append(ids.stream().map(id -> "?").collect(Collectors.joining(","))).append(")")
            .append(entry ? " order by fparentid, fseq" : "");
        for (Object[] row : DB.queryRows(sql.toString(), ids)) {
            DynamicObject object = new DynamicObject(type);
            object.setPkValue(row[0]);
            int at = 1;
            if (entry) {
                object.getValues().put("parentid", row[1]);
                object.getValues().put("seq", row[2]);
                at = 3;
            }
            for (FieldProp field : fields) {
                Object value = field.fromColumn(row[at++]);
                if (field.getRefEntity() != null && (value instanceof Number && ((Number) value).longValue() == 0
                        || value instanceof String && ((String) value).trim().isEmpty())) {
                    value = null;
                }
                object.getValues().put(field.getName(), value);
            }
            objects.add(object);
        }
        return objects;
    }

    private static void loadEntries(EntityType type, List<DynamicObject> parents) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        parents.forEach(parent -> byId.put(parent.getPkValue(), parent));
        List<Object> ids = parents.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        for (EntityType entry : type.getEntries().values()) {
            List<DynamicObject> rows = loadRows(entry, "fparentid", ids);
            for (DynamicObject row : rows) {
                byId.get(row.getValues().remove("parentid")).getDynamicObjectCollection(entry.getName()).add(row);
            }
            loadEntries(entry, rows);
        }
    }

    /** The object a reference field points at: loaded when the entity has metadata, else just its id. */
    public static DynamicObject loadReference(String entity, Object id) {
        MainEntityType type = EntityMetadataCache.find(entity);
        if (type == null) {
            DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
            object.setPkValue(id);
            return object;
        }
        List<DynamicObject> found = load(type, Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public static void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        ensureTables(type);
        Object id = pk(type, object.getPkValue());
        boolean empty = id instanceof String ? ((String) id).isEmpty() : (Long) id == 0L;
        boolean exists = !empty && !DB.queryRows("select fid from " + type.getAlias() + " where fid = ?", List.of(id)).isEmpty();
        if (empty) {
            id = DB.genGlobalLongId();
            object.setPkValue(id);
        }
        write(type, object, id, null, 0, exists);
        saveEntries(type, object, id);
    }

    private static void write(EntityType type, DynamicObject object, Object id, Object parentId, int seq, boolean exists) {
        List<FieldProp> fields = fields(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (FieldProp field : fields) {
            columns.add(field.getAlias());
            values.add(toColumn(object.getValues().get(field.getName())));
        }
        if (parentId != null) {
            columns.add("fparentid");
            values.add(parentId);
            columns.add("fseq");
            values.add(seq);
        }
        String sql;
        if (exists) {
            sql = "update " + type.getAlias() + " set " + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", ")) + " where fid = ?";
        } else {
            columns.add(0, "fid");
            values.add(0, id);
            sql = "insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
        }
        if (exists) {
            values.add(id);
        }
        DB.execute(ROUTE, sql, values.toArray());
    }

    private static void saveEntries(EntityType type, DynamicObject object, Object id) {
        for (EntityType entry : type.getEntries().values()) {
            deleteEntries(entry, Collections.singletonList(id));
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                long rowId = toLong(row.getPkValue());
                if (rowId == 0) {
                    rowId = DB.genGlobalLongId();
                    row.setPkValue(rowId);
                }
                int seq = (int) toLong(row.getValues().get("seq"));
                if (seq == 0) {
                    seq = i + 1;
                    row.getValues().put("seq", seq);
                }
                write(entry, row, rowId, id, seq, false);
                saveEntries(entry, row, rowId);
            }
        }
    }

    private static void deleteEntries(EntityType entry, List<Object> parentIds) {
        String in = parentIds.stream().map(id -> "?").collect(Collectors.joining(","));
        if (!entry.getEntries().isEmpty()) {
            List<Object> ids = DB.queryRows("select fid from " + entry.getAlias() + " where fparentid in (" + in + ")", parentIds)
                .stream().map(row -> row[0]).collect(Collectors.toList());
            if (!ids.isEmpty()) {
                entry.getEntries().values().forEach(sub -> deleteEntries(sub, ids));
            }
        }
        DB.execute(ROUTE, "delete from " + entry.getAlias() + " where fparentid in (" + in + ")", parentIds.toArray());
    }

    private static Object toColumn(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof LocaleString) {
            return value.toString();
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A primary key value as the entity's table holds it. */
    public static Object pk(EntityType type, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return type.isTextPk() ? (value == null ? "" : value.toString()) : toLong(value);
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
