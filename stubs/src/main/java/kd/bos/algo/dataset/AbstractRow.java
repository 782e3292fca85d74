// Stand-in for the host platform's row over an array of values.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public static AbstractRow of(RowMeta rowMeta, Object[] values) {
        return new AbstractRow(rowMeta, values) {
        };
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
