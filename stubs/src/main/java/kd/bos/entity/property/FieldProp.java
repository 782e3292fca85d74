// Stand-in for the host platform's field property. A field is declared in the metadata files by a type
// text, "kind[:argument][|display name]", e.g. "text", "decimal", "basedata:bos_org|组织"; its column is
// "f" + name.
package kd.bos.entity.property;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty, Serializable {
    private String name;
    private transient IDataEntityType parent;
    private String kind;
    private String argument;
    private String displayName;

    public static FieldProp create(String name, String spec) {
        String type = spec;
        String display = name;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            type = spec.substring(0, bar);
            display = spec.substring(bar + 1);
        }
        String kind = type;
        String argument = null;
        int colon = type.indexOf(':');
        if (colon >= 0) {
            kind = type.substring(0, colon);
            argument = type.substring(colon + 1);
        }
        FieldProp prop;
        switch (kind) {
            case "text":
                prop = new TextProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "basedata":
                prop = new BasedataProp();
                break;
            case "assistant":
                prop = new AssistantProp();
                break;
            case "flex":
                prop = new FlexProp();
                break;
            case "itemclass":
                prop = new ItemClassProp();
                break;
            case "itemclasstype":
                prop = new ItemClassTypeProp();
                break;
            default:
                prop = new FieldProp();
        }
        prop.name = name;
        prop.kind = kind;
        prop.argument = argument;
        prop.displayName = display;
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    protected String getArgument() {
        return argument;
    }

    /** The entity that a reference field points at, or null. */
    public String getRefEntity() {
        return null;
    }

    public boolean isBoolean() {
        return "boolean".equals(kind);
    }

    public DataType getDataType() {
        switch (kind) {
            case "long":
            case "basedata":
            case "assistant":
            case "flex":
            case "itemclass":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "datetime":
                return DataType.TimestampType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    public String getColumnType() {
        DataType type = getDataType();
        if (type == DataType.LongType) {
            return "BIGINT DEFAULT 0";
        } else if (type == DataType.IntegerType) {
            return "INT DEFAULT 0";
        } else if (type == DataType.BigDecimalType) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (type == DataType.TimestampType) {
            return "TIMESTAMP";
        } else if (type == DataType.BooleanType) {
            return "VARCHAR(1) DEFAULT '0'";
        }
        return "VARCHAR DEFAULT ' '";
    }

    /** The value of a new object. */
    public Object getDefaultValue() {
        DataType type = getDataType();
        if (getRefEntity() != null || type == DataType.TimestampType) {
            return null;
        } else if (type == DataType.LongType) {
            return 0L;
        } else if (type == DataType.IntegerType) {
            return 0;
        } else if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        } else if (type == DataType.BooleanType) {
            return Boolean.FALSE;
        }
        return "";
    }

    /** A column value as the object holds it. */
    public Object fromColumn(Object value) {
        if (value == null) {
            return getRefEntity() != null ? null : getDefaultValue();
        }
        if (isBoolean()) {
            return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        }
        // The database keeps an empty text as one space.
        return " ".equals(value) && getDataType() == DataType.StringType ? "" : value;
    }

    @Override
    public String toString() {
        return name + Arrays.asList(kind, argument);
    }
}
