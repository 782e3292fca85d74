package kd.macc.faf.datasync.exec.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;

/**
 * 合并报表维度成员编码转为模型维度成员 ID
 */
public class BcmNumberToIdMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    public BcmNumberToIdMapFunction(RowMeta rowMeta, Map<String, BcmSyncDimension> dimensionMap) {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    @Override
    public RowX map(RowX row) {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    @Override
    public RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }
}
