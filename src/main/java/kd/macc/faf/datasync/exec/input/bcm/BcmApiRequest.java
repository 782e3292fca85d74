/*
 * Serializable request for the consolidation data API. It holds the data source number, the model
 * number, fixed dimension values in insertion order, and a list of dimension filters that callers
 * fill through getFilters.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 合并报表取数请求：模型、固定维度（年、期间、情景）及维度过滤
 */
public class BcmApiRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataSourceNumber;

    private String modelNum;

    private Map<String, String> fixDim = new LinkedHashMap<>();

    private final List<BcmApiFilter> filters = new ArrayList<>();

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public void setDataSourceNumber(String dataSourceNumber) {
        this.dataSourceNumber = dataSourceNumber;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<BcmApiFilter> getFilters() {
        return filters;
    }

    /**
     * 有模型、固定维度齐全且每个过滤都有成员
     */
    public boolean valid() {
        // Both null and the literal string "null" count as a missing fixed value, as does any
        // filter with no members; an empty fixDim map or an empty filter list still passes.
        return modelNum != null && !fixDim.containsValue(null) && !fixDim.containsValue("null")
            && filters.stream().noneMatch(filter -> filter.getVal().isEmpty());
    }
}
