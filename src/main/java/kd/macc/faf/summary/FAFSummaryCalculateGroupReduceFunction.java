package kd.macc.faf.summary;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 汇总行的计算度量：按期间号排序，累计同一年度（或季度）的关联度量
 */
public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    public FAFSummaryCalculateGroupReduceFunction(RowMeta totalRowMeta, RowMeta joinedRowMeta, FAFSummaryCalculateDTO dto) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }

    @Override
    public RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }
}
