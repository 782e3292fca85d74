/*
 * Writes a dimension hash into the dimhash column of each row, in place, from the given dimension
 * columns in the given order. Column indexes are resolved once in the constructor, so rows must
 * follow that layout; the result layout is the source layout.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * 填充行的维度哈希（dimhash），与 AnalysisModelHashUtil.calculateDimHash 相同
 */
public class FillDimensionHashMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int hashIndex;

    private final int[] dimIndexes;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> hashDimensions) {
        setSourceRowMeta(rowMeta);
        hashIndex = rowMeta.getFieldIndex("dimhash");
        dimIndexes = hashDimensions.stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }

    @Override
    public RowX map(RowX row) {
        Object[] values = new Object[dimIndexes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(dimIndexes[i]);
        }
        row.set(hashIndex, AnalysisModelHashUtil.calculateDimHash(values));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
