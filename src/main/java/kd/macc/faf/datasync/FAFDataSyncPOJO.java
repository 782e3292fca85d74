/*
 * Serializable snapshot of one fetch mapping, handed to AlgoX functions. It holds the field
 * mappings, conditions, default values, data source number, flex fields, entry number, scheme id
 * and measures per level. Maps and sets are stored as given, not copied, so callers should not
 * change them afterwards. The date conversion settings are set separately. buildTransformer must
 * run with the result row layout before getTransformer returns anything but null.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;

/**
 * 取数映射的可序列化快照，供 AlgoX 函数使用
 */
public class FAFDataSyncPOJO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模型维度/度量 -> 数据源属性
     */
    private final Map<String, String> fieldMappings;

    /**
     * 度量 -> 取数条件
     */
    private final Map<String, String> conditionMap;

    private final Map<String, Object> defaultValueMap;

    private final String dataSourceNumber;

    private final Set<String> flexFields;

    private final String entryNumber;

    private final Set<String> subEntryFlexSet;

    private final long schemeId;

    /**
     * 度量层级（1 单据头，2 分录，3 子分录） -> 度量来源属性
     */
    private final Map<Integer, Set<String>> levelMeasureMap;

    private String dateConversionFiled;

    private DateConversionTransFormer dateTransFormer;

    private AlgoXRelationShipWritePosTransformer transformer;

    public FAFDataSyncPOJO(Map<String, String> fieldMappings, Map<String, String> conditionMap,
        Map<String, Object> defaultValueMap, String dataSourceNumber, Set<String> flexFields, String entryNumber,
        Set<String> subEntryFlexSet, long schemeId, Map<Integer, Set<String>> levelMeasureMap) {
        // Every collection is kept by reference.
        this.fieldMappings = fieldMappings;
        this.conditionMap = conditionMap;
        this.defaultValueMap = defaultValueMap;
        this.dataSourceNumber = dataSourceNumber;
        this.flexFields = flexFields;
        this.entryNumber = entryNumber;
        this.subEntryFlexSet = subEntryFlexSet;
        this.schemeId = schemeId;
        this.levelMeasureMap = levelMeasureMap;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public Map<Integer, Set<String>> getLevelMeasureMap() {
        return levelMeasureMap;
    }

    public String getDateConversionFiled() {
        return dateConversionFiled;
    }

    public void setDateConversionFiled(String dateConversionFiled) {
        this.dateConversionFiled = dateConversionFiled;
    }

    public DateConversionTransFormer getDateTransFormer() {
        return dateTransFormer;
    }

    public void setDateTransFormer(DateConversionTransFormer dateTransFormer) {
        this.dateTransFormer = dateTransFormer;
    }

    /**
     * 按结果行结构准备相对取数的写入
     */
    public void buildTransformer(RowMeta rowMeta) {
        // Built from the keys of fieldMappings, the model dimensions and measures, together with
        // the given row layout; calling again replaces the previous transformer.
        transformer = new AlgoXRelationShipWritePosTransformer(rowMeta, fieldMappings.keySet());
    }

    public AlgoXRelationShipWritePosTransformer getTransformer() {
        // Null until buildTransformer has run.
        return transformer;
    }
}
