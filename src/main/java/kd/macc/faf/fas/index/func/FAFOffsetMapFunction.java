/*
 * Moves comparison-period rows onto the period they are compared with, by replacing the period id
 * through the link map, so they line up with current-period rows.
 */
package kd.macc.faf.fas.index.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 比较期间改为其关联的本期间（无关联的为 null，不再关联上）；没有期间字段的行不变
 */
public class FAFOffsetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int periodIndex;

    @SuppressWarnings("rawtypes")
    private final Map linkMap;

    @SuppressWarnings("rawtypes")
    public FAFOffsetMapFunction(RowMeta rowMeta, String periodFieldName, Map linkMap) {
        setSourceRowMeta(rowMeta);
        this.periodIndex = rowMeta.getFieldIndex(periodFieldName, false);
        this.linkMap = linkMap;
    }

    @Override
    public RowX map(RowX row) {
        if (periodIndex >= 0) {
            // With link {101=113}, period 101 becomes 113, and an id missing from the map becomes
            // null; the row is changed in place, so the source row meta is returned.
            row.set(periodIndex, linkMap.get(row.getLong(periodIndex)));
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
