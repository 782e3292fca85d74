package kd.macc.faf.datasync.exec.input.bcm;

import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * 合并报表取数接口的数据：维度成员编码及金额（_faf_FMoney）
 */
public class BCMCustomizedInput implements Input {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final BcmApiRequest request;

    public BCMCustomizedInput(RowMeta rowMeta, BcmApiRequest request) {
        this.rowMeta = rowMeta;
        this.request = request;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> read() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }
}
