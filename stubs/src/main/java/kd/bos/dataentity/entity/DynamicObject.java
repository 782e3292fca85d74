// Stand-in for the host platform's dynamic object: values by property name, typed by the entity's
// metadata. A reference field holds the referenced id until it is read, then the referenced object;
// "x_id" reads or sets the id of reference x; a dotted name ("a.b") follows references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.OrmStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties().values()) {
            if (property instanceof FieldProp) {
                values.put(property.getName(), ((FieldProp) property).getDefaultValue());
            }
        }
        if (type instanceof EntityType) {
            values.put("id", ((EntityType) type).isTextPk() ? "" : 0L);
            if (type.getParent() != null) {
                values.put("seq", 0);
            }
            for (EntityType entry : ((EntityType) type).getEntries().values()) {
                values.put(entry.getName(), new DynamicObjectCollection(entry));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object id) {
        values.put("id", id);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            FieldProp ref = refField(name);
            if (ref != null && value != null && !(value instanceof DynamicObject)) {
                value = OrmStore.loadReference(ref.getRefEntity(), value);
                values.put(name, value);
            }
            return value;
        }
        if (name.endsWith("_id") && refField(name.substring(0, name.length() - 3)) != null) {
            Object value = values.get(name.substring(0, name.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name) && name.endsWith("_id") && refField(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    private FieldProp refField(String name) {
        IDataEntityProperty property = type.getProperty(name);
        return property instanceof FieldProp && ((FieldProp) property).getRefEntity() != null ? (FieldProp) property : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((key, value) -> shown.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        return type.getName() + shown;
    }
}
