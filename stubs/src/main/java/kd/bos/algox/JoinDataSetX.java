// Stand-in for the host platform's AlgoX join: rows paired on the "on" fields (a null key matches nothing).
// Without a function a pair gives the left fields followed by the right ones; with one, what it returns.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final JoinFunction function;
    private final List<String> leftKeys;
    private final List<String> rightKeys;

    JoinDataSetX(DataSetX left, DataSetX right, boolean keepLeft, boolean keepRight, JoinFunction function) {
        this(left, right, keepLeft, keepRight, function, new ArrayList<>(), new ArrayList<>());
    }

    private JoinDataSetX(DataSetX left, DataSetX right, boolean keepLeft, boolean keepRight, JoinFunction function,
            List<String> leftKeys, List<String> rightKeys) {
        super(left.session, function != null ? function.getResultRowMeta() : both(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
        this.function = function;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
    }

    private static RowMeta both(RowMeta left, RowMeta right) {
        Field[] fields = Arrays.copyOf(left.getFields(), left.getFieldCount() + right.getFieldCount());
        System.arraycopy(right.getFields(), 0, fields, left.getFieldCount(), right.getFieldCount());
        return new RowMeta(fields);
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSetX withFunc(JoinFunction joinFunction) {
        return new JoinDataSetX(left, right, keepLeft, keepRight, joinFunction, leftKeys, rightKeys);
    }

    @Override
    List<Object[]> compute(Map<DataSetX, List<Object[]>> memo) {
        int[] leftIndexes = indexes(left.getRowMeta(), leftKeys);
        Map<List<Object>, List<Object[]>> rightGroups = group(right.rows(memo), indexes(right.getRowMeta(), rightKeys));
        Set<Object[]> matched = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : left.rows(memo)) {
            List<Object> key = key(row, leftIndexes);
            List<Object[]> partners = key.contains(null) ? null : rightGroups.get(key);
            if (partners == null) {
                if (keepLeft) {
                    out.add(pair(row, null));
                }
                continue;
            }
            for (Object[] partner : partners) {
                matched.add(partner);
                out.add(pair(row, partner));
            }
        }
        if (keepRight) {
            for (List<Object[]> group : rightGroups.values()) {
                group.stream().filter(row -> !matched.contains(row)).forEach(row -> out.add(pair(null, row)));
            }
        }
        return out;
    }

    private Object[] pair(Object[] leftRow, Object[] rightRow) {
        if (function != null) {
            return function.join(leftRow == null ? null : new RowX(leftRow.clone()), rightRow == null ? null : new RowX(rightRow.clone())).values();
        }
        int leftCount = left.getRowMeta().getFieldCount();
        Object[] values = new Object[leftCount + right.getRowMeta().getFieldCount()];
        if (leftRow != null) {
            System.arraycopy(leftRow, 0, values, 0, leftCount);
        }
        if (rightRow != null) {
            System.arraycopy(rightRow, 0, values, leftCount, rightRow.length);
        }
        return values;
    }
}
