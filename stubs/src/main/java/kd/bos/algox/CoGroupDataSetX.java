// Stand-in for the host platform's AlgoX co-group: for every key found on either side (on the "on" fields),
// the function gets that key's rows of both sides.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoGroupDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function) {
        super(left.session, function.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    List<Object[]> compute(Map<DataSetX, List<Object[]>> memo) {
        Map<List<Object>, List<Object[]>> leftGroups = group(left.rows(memo), indexes(left.getRowMeta(), leftKeys));
        Map<List<Object>, List<Object[]>> rightGroups = group(right.rows(memo), indexes(right.getRowMeta(), rightKeys));
        Set<List<Object>> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        List<Object[]> out = new ArrayList<>();
        for (List<Object> key : keys) {
            function.coGroup(copies(leftGroups.getOrDefault(key, Collections.emptyList())),
                copies(rightGroups.getOrDefault(key, Collections.emptyList())), row -> out.add(row.values()));
        }
        return out;
    }
}
