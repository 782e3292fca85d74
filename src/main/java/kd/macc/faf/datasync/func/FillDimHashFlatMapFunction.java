package kd.macc.faf.datasync.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

/**
 * 填充维度哈希
 */
public class FillDimHashFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 1L;

    public FillDimHashFlatMapFunction(RowMeta rowMeta, List<String> hashDimensions) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }

    @Override
    public RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }
}
