// Stand-in for the host platform's entity type: a table, its fields, and its entries (each an EntityType
// with its own table whose rows point at the parent row by fparentid and are ordered by fseq).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private final String alias;
    private final Map<String, EntityType> entries = new LinkedHashMap<>();
    private boolean textPk;

    public EntityType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    /** The table of the entity. */
    public String getAlias() {
        return alias;
    }

    /** Whether the primary key is a text (e.g. an entity number) rather than a long. */
    public boolean isTextPk() {
        return textPk;
    }

    public void setTextPk(boolean textPk) {
        this.textPk = textPk;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public void addEntry(EntityType entry) {
        entry.setParent(this);
        entries.put(entry.getName(), entry);
    }

    public FieldProp getField(String name) {
        return (FieldProp) getProperty(name);
    }

    public void addField(FieldProp field) {
        field.setParent(this);
        addProperty(field);
    }
}
