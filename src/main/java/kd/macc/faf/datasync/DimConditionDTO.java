/*
 * Holds the condition formula for one dimension, plus a map from each field the formula uses to
 * that field's column alias in the fetch rows; only the map can change after construction.
 */
package kd.macc.faf.datasync;

import java.util.HashMap;
import java.util.Map;

/**
 * 维度取值条件：条件公式、受限维度及条件字段在取数行中的列名
 */
public class DimConditionDTO {

    private final String condition;

    private final String dimensionNumber;

    /**
     * Adding the same field again replaces its alias.
     */
    private final Map<String, String> fieldMap = new HashMap<>(4);

    public DimConditionDTO(String condition, String dimensionNumber) {
        this.condition = condition;
        this.dimensionNumber = dimensionNumber;
    }

    public void addFieldMap(String fieldName, String alias) {
        fieldMap.put(fieldName, alias);
    }

    public String getCondition() {
        return condition;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
