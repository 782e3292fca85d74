package kd.macc.faf.datasync.exec.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 合并报表数据行转列：同一组维度成员的各度量成员组合转为一列一个度量
 */
public class BcmRowToColGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    public BcmRowToColGroupReduceFunction(RowMeta rowMeta, String[] groupDims, Map<Map<String, String>, String> measureMap) {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    @Override
    public RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }
}
