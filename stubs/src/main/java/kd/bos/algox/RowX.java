// Stand-in for the host platform's AlgoX row: values by position.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;

public class RowX implements Serializable {
    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public int size() {
        return values.length;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
