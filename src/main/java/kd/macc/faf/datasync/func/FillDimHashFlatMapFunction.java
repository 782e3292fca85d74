/*
 * Fills the dimension hash of each row from the configured dimension columns. For rows whose hash
 * was blank beforehand, it also emits a copy marked with collect status 99 for write-back. Column
 * positions are resolved once in the constructor against the source row structure. The output
 * keeps that same structure, so the function adds rows but no columns.
 */
package kd.macc.faf.datasync.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * 填充维度哈希；哈希原为空的行另出一行 collectstatus = 99，供回写
 */
public class FillDimHashFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 1L;

    private final int hashIndex;

    private final int statusIndex;

    private final int[] dimIndexes;

    /**
     * The order of hashDimensions is the order in which values are passed to calculateDimHash.
     */
    public FillDimHashFlatMapFunction(RowMeta rowMeta, List<String> hashDimensions) {
        setSourceRowMeta(rowMeta);
        hashIndex = rowMeta.getFieldIndex("dimhash");
        statusIndex = rowMeta.getFieldIndex("collectstatus");
        dimIndexes = hashDimensions.stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        Object[] values = new Object[dimIndexes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(dimIndexes[i]);
        }
        // The blank check runs before the hash is overwritten, because afterwards every row has a
        // hash and the earlier state would be lost.
        boolean empty = StringUtils.isBlank(row.getString(hashIndex));
        row.set(hashIndex, AnalysisModelHashUtil.calculateDimHash(values));
        if (empty) {
            // The copy gets its own value array, so setting its status leaves the original row
            // unchanged; the copy still carries the new hash. Example: a row with an empty dimhash
            // yields two rows, first the copy with collectstatus 99, then the row itself with its
            // original status.
            RowX writeBack = new RowX(row.values().clone());
            writeBack.set(statusIndex, 99L);
            collector.collect(writeBack);
        }
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
