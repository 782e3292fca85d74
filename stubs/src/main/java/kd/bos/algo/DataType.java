// Stand-in for the host platform's data-set column types.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;

public class DataType implements Serializable {
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Converts a value to this type's Java class (null stays null). */
    public Object convert(Object value) {
        if (value == null || this == AnyType) {
            return value;
        }
        switch (name) {
            case "Long":
                return value instanceof Long ? value : Long.valueOf(toNumber(value).longValue());
            case "Integer":
                return value instanceof Integer ? value : Integer.valueOf(toNumber(value).intValue());
            case "BigDecimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "Boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "String":
                return value.toString();
            default:
                return value;
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataType && ((DataType) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
