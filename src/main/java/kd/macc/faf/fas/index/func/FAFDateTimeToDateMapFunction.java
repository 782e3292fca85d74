/*
 * Truncates the date process's date and timestamp columns to calendar dates, in place, so that
 * grouping on them works per day. The constructor keeps only the fields that exist and are typed
 * date or timestamp, and retypes them as dates in a copied row meta; other named fields are
 * ignored.
 */
package kd.macc.faf.fas.index.func;

import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * 时间处理的日期时间字段只保留日期
 */
public class FAFDateTimeToDateMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int[] indexes;

    private final RowMeta resultRowMeta;

    public FAFDateTimeToDateMapFunction(RowMeta rowMeta, FAFDateProcess dateProcess) {
        setSourceRowMeta(rowMeta);
        Field[] fields = Arrays.stream(rowMeta.getFields()).map(Field::copy).toArray(Field[]::new);
        // The false argument lets an absent field yield a negative index, which the filter then
        // drops.
        this.indexes = Arrays.stream(dateProcess.getFields()).mapToInt(field -> rowMeta.getFieldIndex(field, false))
                .filter(i -> i >= 0 && (fields[i].getDataType() instanceof DateType || DataType.TimestampType.equals(fields[i].getDataType())))
                .toArray();
        for (int i : indexes) {
            fields[i].setDataType(DataType.DateType);
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        for (int i : indexes) {
            Object value = row.get(i);
            if (value != null) {
                // Going through LocalDate drops the time of day in the JVM default time zone, so
                // an afternoon timestamp becomes midnight of that day; the value must be a
                // java.util.Date, and the row itself is changed and returned.
                row.set(i, java.sql.Date.valueOf(new java.sql.Date(((Date) value).getTime()).toLocalDate()));
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
