// Stand-in for the host platform's AlgoX grouping: a reduce function per group, or an aggregate per group
// (the group fields followed by the aggregate).
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class Grouper {
    private final DataSetX source;
    private final String[] fields;

    Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        int[] indexes = DataSetX.indexes(source.getRowMeta(), Arrays.asList(fields));
        return new DataSetX(source.session, function.getResultRowMeta(), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> rows : DataSetX.group(source.rows(memo), indexes).values()) {
                function.reduce(DataSetX.copies(rows), row -> out.add(row.values()));
            }
            return out;
        });
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(field, alias, DataType.BigDecimalType, "sum");
    }

    public DataSetX count(String field, String alias) {
        return aggregate(field, alias, DataType.LongType, "count");
    }

    public DataSetX max(String field, String alias) {
        return aggregate(field, alias, source.getRowMeta().getField(field).getDataType(), "max");
    }

    public DataSetX min(String field, String alias) {
        return aggregate(field, alias, source.getRowMeta().getField(field).getDataType(), "min");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DataSetX aggregate(String field, String alias, DataType type, String how) {
        RowMeta meta = source.getRowMeta();
        int[] indexes = DataSetX.indexes(meta, Arrays.asList(fields));
        int at = meta.getFieldIndex(field);
        Field[] out = new Field[fields.length + 1];
        for (int i = 0; i < fields.length; i++) {
            out[i] = meta.getField(indexes[i]).copy();
        }
        out[fields.length] = new Field(alias, type);
        return new DataSetX(source.session, new RowMeta(out), memo -> {
            List<Object[]> result = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> group : DataSetX.group(source.rows(memo), indexes).entrySet()) {
                Object[] first = group.getValue().get(0);
                Object[] row = new Object[fields.length + 1];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = first[indexes[i]];
                }
                Object value = null;
                long count = 0;
                for (Object[] member : group.getValue()) {
                    Object item = member[at];
                    if (item == null) {
                        continue;
                    }
                    count++;
                    if ("sum".equals(how)) {
                        BigDecimal number = (BigDecimal) DataType.BigDecimalType.convert(item);
                        value = value == null ? number : ((BigDecimal) value).add(number);
                    } else if (value == null || ("max".equals(how) ? ((Comparable) item).compareTo(value) > 0 : ((Comparable) item).compareTo(value) < 0)) {
                        value = item;
                    }
                }
                row[fields.length] = "count".equals(how) ? count : value;
                result.add(row);
            }
            return result;
        });
    }
}
