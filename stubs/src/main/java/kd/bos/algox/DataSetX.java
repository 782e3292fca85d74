// Stand-in for the host platform's AlgoX data set: a step of its job's plan, with the layout of its rows.
// Functions get copies of rows, so a data set read by several steps is never changed under them.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.formula.FormulaEngine;

public class DataSetX {
    /** How a step makes its rows. */
    interface Plan {
        List<Object[]> rows(Map<DataSetX, List<Object[]>> memo);
    }

    final JobSession session;
    private final RowMeta rowMeta;
    private final Plan plan;

    DataSetX(JobSession session, RowMeta rowMeta, Plan plan) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.plan = plan;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The step's rows, made once per run. */
    final List<Object[]> rows(Map<DataSetX, List<Object[]>> memo) {
        List<Object[]> rows = memo.get(this);
        if (rows == null) {
            rows = compute(memo);
            memo.put(this, rows);
        }
        return rows;
    }

    List<Object[]> compute(Map<DataSetX, List<Object[]>> memo) {
        return plan.rows(memo);
    }

    public DataSetX map(MapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(getRowMeta());
        }
        return new DataSetX(session, function.getResultRowMeta(), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows(memo)) {
                out.add(function.map(new RowX(row.clone())).values());
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(getRowMeta());
        }
        return new DataSetX(session, function.getResultRowMeta(), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows(memo)) {
                function.flatMap(new RowX(row.clone()), collected -> out.add(collected.values()));
            }
            return out;
        });
    }

    public DataSetX filter(String expression) {
        return new DataSetX(session, getRowMeta(), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows(memo)) {
                if (Boolean.TRUE.equals(FormulaEngine.eval(expression, variables(getRowMeta(), row)))) {
                    out.add(row);
                }
            }
            return out;
        });
    }

    /** Fields by name, or "expression as alias". */
    public DataSetX select(String... items) {
        RowMeta source = getRowMeta();
        Field[] fields = new Field[items.length];
        String[] expressions = new String[items.length];
        int[] indexes = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            indexes[i] = source.getFieldIndex(parts[0], false);
            String name = parts.length > 1 ? parts[1].trim() : parts[0];
            if (indexes[i] >= 0) {
                fields[i] = new Field(name, source.getDataType(indexes[i]));
            } else {
                expressions[i] = parts[0];
                fields[i] = new Field(name, DataType.AnyType);
            }
        }
        return new DataSetX(session, new RowMeta(fields), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows(memo)) {
                Object[] values = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = indexes[i] >= 0 ? row[indexes[i]] : FormulaEngine.eval(expressions[i], variables(source, row));
                }
                out.add(values);
            }
            return out;
        });
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(getRowMeta().getFields(), getRowMeta().getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, getRowMeta().getFieldCount(), fields.length);
        return new DataSetX(session, new RowMeta(all), memo -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows(memo)) {
                Object[] extended = Arrays.copyOf(row, row.length + values.length);
                System.arraycopy(values, 0, extended, row.length, values.length);
                out.add(extended);
            }
            return out;
        });
    }

    public DataSetX removeFields(String... names) {
        List<String> kept = new ArrayList<>();
        for (String name : getRowMeta().getFieldNames()) {
            if (Arrays.stream(names).noneMatch(name::equalsIgnoreCase)) {
                kept.add(name);
            }
        }
        return select(kept.toArray(new String[0]));
    }

    public DataSetX union(DataSetX other) {
        return new DataSetX(session, getRowMeta(), memo -> {
            List<Object[]> out = new ArrayList<>(rows(memo));
            out.addAll(other.rows(memo));
            return out;
        });
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, false, false, null);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, true, false, null);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(this, right, true, true, null);
    }

    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
        return new CoGroupDataSetX(this, other, function);
    }

    public void output(Output output) {
        session.addOutput(this, output);
    }

    static Map<String, Object> variables(RowMeta meta, Object[] row) {
        Map<String, Object> variables = new HashMap<>();
        for (int i = 0; i < row.length; i++) {
            variables.put(meta.getField(i).getName(), row[i]);
        }
        return variables;
    }

    /** The key of a row: numbers compare by value, whatever their class. */
    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            Object value = row[index];
            key.add(value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : value);
        }
        return key;
    }

    static int[] indexes(RowMeta meta, List<String> fields) {
        return fields.stream().mapToInt(meta::getFieldIndex).toArray();
    }

    /** Rows grouped by key, in the order keys are first seen. */
    static Map<List<Object>, List<Object[]>> group(List<Object[]> rows, int[] indexes) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, indexes), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    static List<RowX> copies(List<Object[]> rows) {
        List<RowX> copies = new ArrayList<>(rows.size());
        rows.forEach(row -> copies.add(new RowX(row.clone())));
        return copies;
    }
}
