package kd.macc.faf.datasync.transformer;

import java.io.Serializable;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 相对取数的写入位置转换
 */
public class AlgoXRelationShipWritePosTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    public void convert(RowX result, RowMeta resultMeta) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }
}
