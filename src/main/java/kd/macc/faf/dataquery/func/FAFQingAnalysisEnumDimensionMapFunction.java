/*
 * Replaces enum codes with their display text in the columns that have a non-empty entry in the
 * map keyed by field name. The constructor marks those columns as string type in the result meta,
 * and map swaps each such value in place using that same field order. Columns with no entry, or an
 * empty one, keep their values and types.
 */
package kd.macc.faf.dataquery.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.util.CollectionUtils;

public class FAFQingAnalysisEnumDimensionMapFunction  extends MapFunction {


    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Map<String, Map<Object, String>> enumDimensionDataMap;

    public FAFQingAnalysisEnumDimensionMapFunction(RowMeta rowMeta, Map<String, Map<Object, String>> enumDimensionDataMap) {
        this.enumDimensionDataMap = enumDimensionDataMap;
        Field[] fields = rowMeta.getFields();
        Field[] newField = new Field[fields.length];
        for(int i= 0;i<fields.length;i++){
            newField[i] = fields[i];
            if(!CollectionUtils.isEmpty(enumDimensionDataMap.get(fields[i].getName()))){
                // newField holds the same Field objects as the input meta, so this type change is
                // also seen through the rowMeta passed in.
                newField[i].setDataType(DataType.StringType);
            }
        }
        this.rowMeta = new RowMeta(newField);
    }

    @Override
    public Object[] map(Row row) {
        // The row's own value array is changed in place and returned.
        Object[] rowValues = ((AbstractRow) row).values();
        Field[] fields = rowMeta.getFields();
        for(int i= 0;i<fields.length;i++){
            Map<Object, String> enumItemMap = enumDimensionDataMap.get(fields[i].getName());

            if(CollectionUtils.isEmpty(enumItemMap)){
                continue;
            }
            Object enumKey = rowValues[i];
            // A code missing from the map falls back to its text form: with the map {1 → "Yes"}, a
            // value of 2 becomes "2" and null becomes "null".
            rowValues[i] = enumItemMap.getOrDefault(enumKey, String.valueOf(enumKey));
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {

        return rowMeta;
    }
}
