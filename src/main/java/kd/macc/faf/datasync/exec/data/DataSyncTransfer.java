/*
 * Converts one column of a source row into one column of a result row, using the configured
 * transfer type. The types are a fixed default value, a mapping lookup keyed by earlier result-row
 * columns, a direct copy from a source column, a formula over named source columns, or a field
 * read from a referenced entity queried by id. Setters configure the instance and the column
 * positions, then transfer is called once per row and writes its value at index after null
 * defaulting and conversion to dataType. Referenced-entity lookups are cached per source value in
 * sourceRefFieldMap, which transfer and transferToValue share, so one instance accumulates cache
 * entries across all rows it handles.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;
import kd.macc.faf.util.EntityUtils;

/**
 * @Description 同步抽取中间表转换配置
 */
public class DataSyncTransfer implements Serializable {
    private static final long serialVersionUID = 2442471833780479888L;

    /**
     * 对应的结果表字段中索引
     */
    private int index;

    /**
     * 对应的结果表字段名称（结果表中的字段一行中的某一列）
     */
    private final String fieldName;

    /**
     * 对应的结果表字段类型
     */
    private final DataType dataType;

    /**
     * 取值方式（1-字段直取|2-映射转换|3-默认值|4-公式计算|6-引用实体取值）
     */
    private String transferType = "3";

    /**
     * 默认值
     */
    private Object value = null;

    /**
     * 取值字段
     */
    private String sourceFieldName;
    /**
     * Position of sourceFieldName in the source row; when null, types "1" and "6" produce no value
     * and transferToValue returns null.
     */
    private Integer sourceFieldNameIndex;

    /**
     * 来源字段类型
     */
    private String sourceFieldTypePropName;
    /**
     * Position of the source type column; when set, type "1" copies the value only if that
     * column's text equals targetFieldEntityname.
     */
    private Integer sourceFieldTypePropNameIndex;

    /**
     * 来源字段对应的实体中，来源字段的引用字段
     */
    private String sourceRefField;

    /**
     * 引用字段对应的实体，引用字段所在的实体
     */
    private String sourceRefFieldEntityname;

    /**
     * 引用字段类型字段，引用字段对应的实体，指向来源单据的类型字段
     */
    private String sourceRefFieldTypePropName;

    /**
     * 目标字段对应的实体名称，用于按类型字段筛选
     */
    private String targetFieldEntityname;

    /**
     * 辅助属性 反写字段名称
     */
    private String flexfield;

    /**
     * 取值字段名称
     */
    private List<String> sourceFields;

    /**
     * 取值字段在行列表中的位置
     */
    private List<Integer> sourceFieldsIndex;

    /**
     * 映射关系，key为各取值字段值以“_”拼接
     */
    private Map<String, Object> s_sourceToTarget;
    /**
     * Formula text evaluated for type "4", whose variables are the names in sourceFields.
     */
    private String condition;

    /**
     * 分录层次
     */
    private int entryLevel;

    /**
     * 最大分录层次
     */
    private int maxEntryLevel;

    /**
     * 数据源实体
     */
    private String dataSourceEntityNumber;

    /**
     * Cache from source value (an id) to the referenced field's value, sized 200 with load factor
     * 1; it keeps every distinct id seen and is never cleared here.
     */
    private final Map<Object, Object> sourceRefFieldMap = new HashMap<>(200, 1);

    /**
     * fieldName and dataType are fixed for the instance; dataType drives convertTo and nullTo.
     */
    public DataSyncTransfer(String fieldName, DataType dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The default is stored already converted, e.g. "12" with LongType becomes 12L, so a bad
     * default fails here with NumberFormatException rather than per row.
     */
    public void setValue(Object value) {
        this.value = convertTo(value);
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getSourceFieldTypePropName() {
        return sourceFieldTypePropName;
    }

    public void setSourceFieldTypePropName(String sourceFieldTypePropName) {
        this.sourceFieldTypePropName = sourceFieldTypePropName;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    public Integer getSourceFieldNameIndex() {
        return sourceFieldNameIndex;
    }

    public void setSourceFieldNameIndex(Integer sourceFieldNameIndex) {
        this.sourceFieldNameIndex = sourceFieldNameIndex;
    }

    public void setSourceFieldTypePropNameIndex(Integer sourceFieldTypePropNameIndex) {
        this.sourceFieldTypePropNameIndex = sourceFieldTypePropNameIndex;
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<String> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(List<String> sourceFields) {
        this.sourceFields = sourceFields;
    }

    /**
     * Returns an empty list when unset, so a type "2" key then becomes the empty joined string
     * instead of failing.
     */
    public List<Integer> getSourceFieldsIndex() {
        if (sourceFieldsIndex == null) {
            return Collections.emptyList();
        }
        return sourceFieldsIndex;
    }

    public void setSourceFieldsIndex(List<Integer> sourceFieldsIndex) {
        this.sourceFieldsIndex = sourceFieldsIndex;
    }

    /**
     * Values are replaced in place on the caller's map; putting to existing keys does not change
     * its structure, so iterating entrySet meanwhile is allowed, and the same map object is then
     * kept.
     */
    public void setS_sourceToTarget(Map<String, Object> s_sourceToTarget) {
        Set<Map.Entry<String, Object>> entries = s_sourceToTarget.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            s_sourceToTarget.put(entry.getKey(), convertTo(entry.getValue()));
        }
        this.s_sourceToTarget = s_sourceToTarget;
    }

    /**
     * Always writes to the result row at index, even for an unknown transfer type, where the value
     * is the null default from nullTo.
     */
    public void transfer(RowX row, RowX resultRowX) {
        Object val = null;
        switch (transferType) {
            case "3":// 默认值
                val = value;
                break;
            case "2":// 映射
                // The key is built from the result row, not the source row, so those columns must
                // be filled by transfers run earlier; e.g. indexes [3, 5] holding "A" and "B" give
                // key "A_B".
                String s_sourceKey =
                    getSourceFieldsIndex().stream().map(resultRowX::getString).collect(Collectors.joining("_"));
                // A key absent from the mapping yields null, which nullTo then turns into the
                // type's default.
                val = s_sourceToTarget.get(s_sourceKey);
                break;
            case "1":// 取值
                // The two branches exclude each other by whether a type column index is set; if
                // the type text does not match, val stays null.
                if (sourceFieldTypePropNameIndex == null && sourceFieldNameIndex != null) {
                    val = row.get(sourceFieldNameIndex);
                }
                if (sourceFieldTypePropNameIndex != null
                    && Objects.equals(targetFieldEntityname, row.getString(sourceFieldTypePropNameIndex))
                    && sourceFieldNameIndex != null) {
                    val = row.get(sourceFieldNameIndex);
                }
                break;
            case "4":// 公式
                // Each formula variable name is bound to the row value at the index at the same
                // list position, so sourceFieldsIndex must hold at least as many entries as
                // sourceFields, in the same order.
                Map<String, Object> ctx = new HashMap<>(sourceFields.size());
                for (int i = 0; i < sourceFields.size(); i++) {
                    ctx.put(sourceFields.get(i), row.get(sourceFieldsIndex.get(i)));
                }
                // A new CalculateCondition is built for every row from the data source entity and
                // the formula text.
                CalculateCondition calculateCondition =
                    new CalculateCondition(getDataSourceEntityNumber(), condition);
                val = ConditionExecutor.exeMeasureCondition(ctx, calculateCondition);
                break;
            case "6":// 从引用实体取值
                if (sourceFieldNameIndex == null) {
                    break;
                }
                Object sourceVal = row.get(sourceFieldNameIndex);
                String refField = getSourceRefField();
                String entityname = getSourceRefFieldEntityname();
                // A null source value or a blank referenced entity leaves val null.
                if (sourceVal != null && StringUtils.isNotEmpty(entityname)) {
                    Object object;
                    // Presence is tested with containsKey, so an id whose lookup found nothing is
                    // cached as null and not queried again.
                    if (sourceRefFieldMap.containsKey(sourceVal)) {
                        object = sourceRefFieldMap.get(sourceVal);
                    } else {
                        // toLong accepts a Long or anything whose text is an integer, e.g. Integer
                        // 42 gives "42" and then 42L.
                        QFilter qFilter = new QFilter("id", "=", toLong(sourceVal));
                        String typePropName = getSourceRefFieldTypePropName();
                        // 筛选类型
                        if (StringUtils.isNotBlank(typePropName)) {
                            // Restricts the match to referenced rows whose type property equals
                            // targetFieldEntityname; the property name is resolved lazily by its
                            // getter.
                            qFilter.and(typePropName, "=", targetFieldEntityname);
                        }
                        QFilter[] idFilter = qFilter.toArray();
                        try (DataSet dataSet =
                            ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname, refField, idFilter, null, 1)) {
                            if (dataSet.hasNext()) {
                                object = dataSet.next().get(refField);
                            } else {
                                object = null;
                            }
                            sourceRefFieldMap.put(sourceVal, object);
                        }
                    }
                    val = object;
                }
                break;
            default:// 不处理
        }
        // nullTo supplies the type default for null and otherwise converts to dataType.
        resultRowX.set(getIndex(), nullTo(val));
    }

    /**
     * Looks up the referenced field like type "6" but without the type filter, and returns the raw
     * value without conversion or null defaulting.
     */
    public Object transferToValue(RowX row) {
        if (sourceFieldNameIndex == null) {
            return null;
        }
        Object sourceVal = row.get(sourceFieldNameIndex);
        String refField = getSourceRefField();
        String entityname = getSourceRefFieldEntityname();
        Object object = sourceRefFieldMap.get(sourceVal);
        // Here the cache is tested by value, so an id cached with a null result is queried again
        // on each call.
        if (sourceVal != null && object == null && StringUtils.isNotEmpty(entityname)) {
            QFilter[] idFilter = new QFilter("id", "=", toLong(sourceVal)).toArray();
            try (DataSet dataSet =
                ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname, refField, idFilter, null, 1)) {
                if (dataSet.hasNext()) {
                    object = dataSet.next().get(refField);
                }
                sourceRefFieldMap.put(sourceVal, object);
            }
        }
        return object;
    }

    private Long toLong(Object sourceVal) {
        if (sourceVal instanceof Long) {
            return (Long)sourceVal;
        }
        return Long.valueOf(String.valueOf(sourceVal));
    }

    /**
     * A null becomes 0L for LongType and a single space for StringType; for other types it stays
     * null.
     */
    private Object nullTo(Object value) {
        if (value == null) {
            if (DataType.LongType.equals(dataType)) {
                return 0L;
            } else if (DataType.StringType.equals(dataType)) {
                return " ";
            }
        }
        return convertTo(value);
    }

    /**
     * 根据字段类型转换值
     *
     * @param val 值
     * @return Object 转换好的值
     */
    public Object convertTo(Object val) {
        // Null passes through unchanged for every type.
        if (val == null) {
            return null;
        }
        if (DataType.LongType.equals(dataType)) {// 长整型
            if (val instanceof Long) {
                return val;
            } else if ("".equals(val)) {
                return 0L;
            } else {
                return Long.valueOf(String.valueOf(val));
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {// 大小数
            if (val instanceof BigDecimal) {
                return val;
            } else {
                // Conversion goes through the decimal text, so the Double 0.1 becomes exactly 0.1
                // rather than its binary expansion; an empty string throws NumberFormatException.
                return new BigDecimal(String.valueOf(val));
            }
        } else if (DataType.StringType.equals(dataType)) {// 文本
            if (val instanceof String) {
                return val;
            }
            return String.valueOf(val);
        } else if (DataType.DateType.equals(dataType)) {
            // Dates are logged together with this instance's toString and returned as they are.
            LogFactory.getLog(DataSyncTransfer.class).info("[faf] sync data convert datetype（Date）:{} val: {}", this, val);
            return val;
        }
        // A value of any other column type is passed through unchanged.
        return val;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getDataSourceEntityNumber() {
        return dataSourceEntityNumber;
    }

    public void setDataSourceEntityNumber(String dataSourceEntityNumber) {
        this.dataSourceEntityNumber = dataSourceEntityNumber;
    }

    public String getSourceRefField() {
        return sourceRefField;
    }

    public void setSourceRefField(String sourceRefField) {
        this.sourceRefField = sourceRefField;
    }

    public String getSourceRefFieldEntityname() {
        return sourceRefFieldEntityname;
    }

    public void setSourceRefFieldEntityname(String sourceRefFieldEntityname) {
        this.sourceRefFieldEntityname = sourceRefFieldEntityname;
    }

    public String getSourceRefFieldTypePropName() {
        // Resolved from the referenced entity and field on first use and then kept; a null result
        // is resolved again on each call, so the entity name and ref field must be set before this
        // is first called.
        if (sourceRefFieldTypePropName == null) {
            sourceRefFieldTypePropName = EntityUtils.getTypePropName(getSourceRefFieldEntityname(), getSourceRefField());
        }
        return sourceRefFieldTypePropName;
    }

    public String getTargetFieldEntityname() {
        return targetFieldEntityname;
    }

    public void setTargetFieldEntityname(String targetFieldEntityname) {
        this.targetFieldEntityname = targetFieldEntityname;
    }

    public int getEntryLevel() {
        return entryLevel;
    }

    public void setEntryLevel(int entryLevel) {
        this.entryLevel = entryLevel;
    }

    public int getMaxEntryLevel() {
        return maxEntryLevel;
    }

    public void setMaxEntryLevel(int maxEntryLevel) {
        this.maxEntryLevel = maxEntryLevel;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DataSyncTransfer that = (DataSyncTransfer)object;
        // Equality depends on fieldName alone, so two transfers for the same result field count as
        // equal in sets and maps whatever their other settings.
        return Objects.equals(fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName);
    }

    @Override
    public String toString() {
        // Lists only the type, default and direct-source settings; mapping, formula and reference
        // settings are left out.
        return "DataSyncTransfer{" + "fieldName='" + fieldName + '\'' + ", dataType=" + dataType + ", transferType='"
            + transferType + '\'' + ", value=" + value + ", sourceFieldName='" + sourceFieldName + '\''
            + ", sourceFieldTypePropName='" + sourceFieldTypePropName + '\'' + ", sourceFieldNameIndex="
            + sourceFieldNameIndex + ", sourceFieldTypePropNameIndex=" + sourceFieldTypePropNameIndex + '}';
    }
}
