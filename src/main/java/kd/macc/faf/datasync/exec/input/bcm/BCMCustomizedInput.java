/*
 * Adapts the consolidation-report data API as an algo Input. read sends the request's model
 * number, fixed dimensions and filters, and asks for every row-meta column except the last as a
 * dimension. The last column is the amount, so the returned arrays must match the row meta's
 * order.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.stubs.bcm.BcmDataApi;

/**
 * 合并报表取数接口的数据：维度成员编码及金额（_faf_FMoney，最后一列）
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
        List<String> dimensions = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        // Removing the last name leaves only the dimension columns, so the row meta must hold at
        // least the amount column.
        dimensions.remove(dimensions.size() - 1);
        // Each filter is copied into the API's own filter type with the same dimension, scope and
        // member collection.
        List<BcmDataApi.Filter> filters = request.getFilters().stream()
            .map(filter -> new BcmDataApi.Filter(filter.getDimNumber(), filter.getScope(), filter.getVal()))
            .collect(Collectors.toList());
        return BcmDataApi.query(request.getModelNum(), request.getFixDim(), filters, dimensions);
    }
}
