/*
 * Reads, for each dimension mapping row, the dimension's source entity and, when the row has a
 * condition tag, the deserialized filter condition and its full formula text; all of these are
 * keyed by dimension number. prepare must run with the row layout before getDataSyncTransfer is
 * used. For each condition field of the form dimension.property, prepare builds a transfer. That
 * transfer reads the dimension column from the layout and looks the property up in the dimension's
 * source entity. isConfig reports whether any condition was found.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 方案维度的取值条件（dimconditionval_tag）：不满足条件的行清空该维度的值。<br/>
 * 条件字段为模型维度编码，或“维度编码.属性”（按维度来源实体取属性值）。
 */
public class DataSyncCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order keeps getConditionFields in mapping-row order; a later row for the same
     * dimension replaces the earlier condition in place.
     */
    private final Map<String, FilterCondition> conditions = new LinkedHashMap<>();

    private final Map<String, String> formulas = new HashMap<>();

    /**
     * 维度编码 -> 维度来源实体
     */
    private final Map<String, String> dimensionEntities = new HashMap<>();

    private final Map<String, DataSyncTransfer> refTransfers = new HashMap<>();

    public DataSyncCondition(Iterable<DynamicObject> dimensionMapEntry) {
        for (DynamicObject entry : dimensionMapEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            dimensionEntities.put(dimension.getString("number"), new DataSyncDimension(dimension).getSourceEntityname());
            String conditionTag = entry.getString("dimconditionval_tag");
            if (StringUtils.isNotBlank(conditionTag)) {
                FilterCondition condition = SerializationUtils.fromJsonString(conditionTag, FilterCondition.class);
                CRCondition crCondition = new CRCondition();
                crCondition.setFilterCondition(condition);
                conditions.put(dimension.getString("number"), condition);
                // The formula is built once here, so callers need not rebuild it per row.
                formulas.put(dimension.getString("number"), crCondition.buildFullFormula(null));
            }
        }
    }

    public boolean isConfig() {
        return !conditions.isEmpty();
    }

    /**
     * 按行结构准备“维度编码.属性”条件字段的取值
     */
    public void prepare(RowMeta rowMeta) {
        for (FilterCondition condition : conditions.values()) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                String fieldName = row.getFieldName();
                int dot = fieldName.indexOf('.');
                // dot > 0 skips fields with no prefix or a leading dot, and the containsKey check
                // keeps one transfer per field even when several conditions use it; region.level
                // yields source column region and ref field level.
                if (dot > 0 && !refTransfers.containsKey(fieldName)) {
                    String dimension = fieldName.substring(0, dot);
                    DataSyncTransfer transfer = new DataSyncTransfer(fieldName, DataType.AnyType);
                    transfer.setSourceFieldName(dimension);
                    // Transfers are cached by field name and never rebuilt, so this index reflects
                    // the first layout passed to prepare.
                    transfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(dimension));
                    transfer.setSourceRefField(fieldName.substring(dot + 1));
                    transfer.setSourceRefFieldEntityname(dimensionEntities.get(dimension));
                    refTransfers.put(fieldName, transfer);
                }
            }
        }
    }

    public Set<String> getConditionFields() {
        return conditions.keySet();
    }

    public FilterCondition getFilterCondition(String fieldKey) {
        return conditions.get(fieldKey);
    }

    public String getFormulaStr(String fieldKey) {
        return formulas.get(fieldKey);
    }

    public DataSyncTransfer getDataSyncTransfer(String fieldName) {
        return refTransfers.get(fieldName);
    }
}
