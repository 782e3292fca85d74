/*
 * Turns every Date and Timestamp column into a string formatted as "yyyy-MM-dd HH:mm:ss". The
 * constructor records the positions of those columns, map rewrites the non-null values at those
 * positions in place, and getResultRowMeta marks the same positions as string type. Both methods
 * depend on the positions found in the constructor.
 */
package kd.macc.faf.dataquery.func;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.datatype.DateType;

public class FAFReportDateTimeFormatFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Second precision only, so any milliseconds are dropped from the output.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Positions of the date-like columns in field order, shared by map and getResultRowMeta.
     */
    private final List<Integer> offsetTimeStampField = new ArrayList<>(4);
    
    public FAFReportDateTimeFormatFunction(RowMeta rowMeta) {
        super();
        setSourceRowMeta(rowMeta);
        int index = 0;
        for (Field field : rowMeta.getFields()) {
            DataType dataType = field.getDataType();
            // Date and Timestamp values alike are read through their milliseconds in map.
            if (dataType == DateType.DateType || dataType == DateType.TimestampType) {
                offsetTimeStampField.add(index);
            }
            index++;
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        for (Integer offset : offsetTimeStampField) {
            Object rowValue = rowValues[offset];
            // Null dates stay null instead of being formatted.
            if (rowValue != null) {
                // Timestamp extends Date, so the cast accepts both types; toLocalDateTime reads
                // the instant in the JVM's default time zone.
                rowValues[offset] = new Timestamp(((Date) rowValue).getTime()).toLocalDateTime().format(dateFormatter);
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field oldField = fields[i];
            if (offsetTimeStampField.contains(i)) {
                // The type is set on the source meta's own Field objects, so the source meta also
                // shows string type afterwards.
                oldField.setDataType(DataType.StringType);
            }
        }
        return new RowMeta(fields);
    }
}
