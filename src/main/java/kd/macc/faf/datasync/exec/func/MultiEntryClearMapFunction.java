/*
 * Runs over the rows of one document after entry expansion. Header-level measures are kept only on
 * the first row received and set to null on every later row, so summing across the rows counts
 * each header value once. Which row counts as first depends on the order in which the group
 * arrives.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

/**
 * 一张单据的各分录行中，取自单据头的度量只保留在第一行，其余行清空，避免重复计数
 */
public class MultiEntryClearMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final List<Integer> headerIndexes = new ArrayList<>();

    public MultiEntryClearMapFunction(RowMeta rowMeta, List<DataSyncTransfer> headerTransfers) {
        this.rowMeta = rowMeta;
        for (DataSyncTransfer transfer : headerTransfers) {
            // The false argument makes the lookup return a negative index instead of failing, so
            // header transfers whose source field is absent from the row are skipped.
            int index = rowMeta.getFieldIndex(transfer.getSourceFieldName(), false);
            if (index >= 0) {
                headerIndexes.add(index);
            }
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        boolean first = true;
        for (RowX row : rows) {
            if (!first) {
                // Nulls, not zeros, are written, so later null-skipping sums ignore these rows.
                headerIndexes.forEach(index -> row.set(index, null));
            }
            first = false;
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
