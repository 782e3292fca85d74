/*
 * Blanks out the listed measure columns by writing "-" into each of them for every row, and
 * reports those columns as string type in the result meta. Their positions are looked up once by
 * name in the constructor and then reused by both map and getResultRowMeta.
 */
package kd.macc.faf.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class FAFReportQueryDetailCalMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final List<Integer> offsetCalMeasureNumbers = new ArrayList<>(4);

    public FAFReportQueryDetailCalMeasureMapFunction(RowMeta rowMeta, List<String> calMeasureNumberList) {
        super();
        setSourceRowMeta(rowMeta);
        for (String calMeasureNumber : calMeasureNumberList) {
            // Positions are kept in list order, and a name given twice adds its position twice.
            offsetCalMeasureNumbers.add(rowMeta.getFieldIndex(calMeasureNumber));
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        for (Integer offsetCalMeasureNumber : offsetCalMeasureNumbers) {
            // The value already in the column is ignored; every listed column gets the same
            // placeholder.
            rowValues[offsetCalMeasureNumber] = "-";
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field oldField = fields[i];
            if (offsetCalMeasureNumbers.contains(i)) {
                // The change is made on the source meta's own Field objects, which the new RowMeta
                // also wraps.
                oldField.setDataType(DataType.StringType);
            }
        }
        return new RowMeta(fields);
    }
}
