/*
 * Joins two index results on the group fields; each output row holds every left column followed by
 * the right columns that are not join keys.
 */
package kd.macc.faf.fas.index.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 指标横向关联：左表字段加右表的非关联字段；关联字段取左行的，无左行（全关联）时取右行的
 */
public class FAFJoinFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final int leftCount;

    private final int[] leftKeys;

    private final int[] rightKeys;

    private final int[] rightValues;

    private final RowMeta resultRowMeta;

    public FAFJoinFunction(RowMeta left, RowMeta right, String[] grouper) {
        this.leftCount = left.getFieldCount();
        this.leftKeys = Arrays.stream(grouper).mapToInt(left::getFieldIndex).toArray();
        this.rightKeys = Arrays.stream(grouper).mapToInt(right::getFieldIndex).toArray();
        List<Field> fields = new ArrayList<>(Arrays.asList(left.getFields()));
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < right.getFieldCount(); i++) {
            int index = i;
            // A right column is kept only if it is not at any key position; for example right
            // columns (org, period, rev) with grouper (org, period) contribute only rev.
            if (Arrays.stream(rightKeys).noneMatch(key -> key == index)) {
                values.add(i);
                fields.add(right.getField(i).copy());
            }
        }
        this.rightValues = values.stream().mapToInt(Integer::intValue).toArray();
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX join(RowX left, RowX right) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        // A null left row, from a right-only match, leaves all left columns null at first.
        for (int i = 0; left != null && i < leftCount; i++) {
            result.set(i, left.get(i));
        }
        // Only when the left row is missing are the keys filled from the right row, at the left
        // key positions, so a right-only match still carries its keys.
        for (int i = 0; left == null && i < leftKeys.length; i++) {
            result.set(leftKeys[i], right.get(rightKeys[i]));
        }
        // A null right row leaves the appended right value columns null.
        for (int i = 0; right != null && i < rightValues.length; i++) {
            result.set(leftCount + i, right.get(rightValues[i]));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
