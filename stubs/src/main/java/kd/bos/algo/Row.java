// Stand-in for the host platform's data-set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    default Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    default String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    default String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
