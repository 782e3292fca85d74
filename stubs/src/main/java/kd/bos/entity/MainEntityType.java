// Stand-in for the host platform's main entity type, built from the plain metadata format:
// {"name":..,"table":..,"pk":"text" (when the id is a text),"fields":{"x":"text",..},"entries":{"e":{"table":..,"fields":{..},"entries":{..}}}}.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    private final String json;

    public MainEntityType(String name, String alias, String json) {
        super(name, alias);
        this.json = json;
    }

    public static MainEntityType parse(String json) {
        JSONObject meta = JSONObject.parseObject(json);
        String name = meta.getString("name");
        MainEntityType type = new MainEntityType(name, meta.getString("table") == null ? "t_" + name : meta.getString("table"), json);
        type.setTextPk("text".equals(meta.getString("pk")));
        fill(type, meta, 0);
        return type;
    }

    private static void fill(EntityType type, JSONObject meta, int depth) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                type.addField(FieldProp.create(field, fields.getString(field)));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(entryName);
                String table = entryMeta.getString("table") == null ? type.getAlias() + "_" + entryName : entryMeta.getString("table");
                EntityType entry = depth == 0 ? new EntityType(entryName, table) : new SubEntryType(entryName, table);
                type.addEntry(entry);
                fill(entry, entryMeta, depth + 1);
            }
        }
    }

    /** The metadata text this type was read from. */
    public String getJson() {
        return json;
    }

    /** The fields of the header and every entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            entity.getProperties().forEach(all::putIfAbsent);
        }
        return all;
    }

    /** The header's fields. */
    public Map<String, IDataEntityProperty> getFields() {
        return getProperties();
    }

    /** The entity and all its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        type.getEntries().values().forEach(entry -> collect(entry, all));
    }
}
