/*
 * Turns each group of source rows into target rows, one output row per input row, using the same
 * mapping order as the simple map function. Header-level measures (levelMeasureMap key 1) are
 * copied only from the group's first row. Entry-level measures (key 2) are copied only from the
 * first row of each entry id. Skipped measures keep the target's type default. The constructor
 * classifies mappings as direct copies or assist fields, builds the defaults and transformers, and
 * reads the level sets and the entry field name. reduce tracks the entry ids seen within one
 * group.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 简单的 Reduce 类。 表头及分录级度量只在首次出现时取值
 *
 */
public class FAFSimpleReduceGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = -4543539048464166208L;
    private RowMeta rowMeta;
    private RowMeta newRowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    private Object[] rowXValue;

    private Map<String, String> directInputMap;
    private List<String> assistList;

    /**
     * Keys 1 and 2 hold header-level and entry-level source field names, which are compared
     * against the source side of direct mappings.
     */
    private Map<Integer, Set<String>> levelMeasureMap;
    private String entryEntityNumber;

    public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO, Set<String> flexFields) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0, len = this.newRowMeta.getFields().length; i < len; i++) {
            if (DataType.StringType.equals(this.newRowMeta.getField(i).getDataType())) {
                // Per-field defaults: a single space for strings, 0L for longs, BigDecimal.ZERO
                // for decimals, and null for any other type.
                this.rowXValue[i] = " ";
            } else if (DataType.LongType.equals(this.newRowMeta.getField(i).getDataType())) {
                this.rowXValue[i] = 0L;
            } else if (DataType.BigDecimalType.equals(this.newRowMeta.getField(i).getDataType())) {
                this.rowXValue[i] = BigDecimal.ZERO;
            }
        }

        int size = paDataSyncPOJO.getFieldMappings().size();
        assistList = new ArrayList<>(10);
        directInputMap = new HashMap<>(size);

        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            String sourceField = entry.getValue();
            if (sourceField == null) {
                continue;
            }
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            // A mapping whose target is the date-conversion field never becomes a direct copy,
            // even when its source column exists.
            if (fieldIndex == -1 || entry.getKey().equals(paDataSyncPOJO.getDateConversionFiled())) {
                // 识别特殊 取值 映射
                if (!CollectionUtils.isNotEmpty(flexFields)) {
                    continue;
                }

                List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
                for (String assistPrefix : assistPrefixs) {
                    if (!sourceField.startsWith(assistPrefix)) {
                        continue;
                    }

                    //只映射“财务核算维度”底下且源数据中存在的字段；
                    if (rowMeta.getFieldIndex(entry.getKey(), false) == -1) {
                        continue;
                    }
                    this.assistList.add(entry.getKey());
                }

            } else {
                this.directInputMap.put(entry.getKey(), entry.getValue());
            }

        }

        // Transformers must exist before reduce runs, since reduce fetches them from the POJO for
        // every row.
        paDataSyncPOJO.buildTransformer(newRowMeta);
        this.levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
        this.entryEntityNumber = paDataSyncPOJO.getEntryNumber();
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // The set is local to one reduce call, so entry tracking never spans groups.
        Set<Long> assignedEntryIds = new HashSet<>(10);

        int i = 0;
        for (RowX rowX : iterable) {
            RowX result = new RowX(newRowMeta.getFieldCount());
            result.setValues(rowXValue.clone());
            // entryId stays 0 when no entry field is configured or the source lacks it, so every
            // such row shares id 0 and entry measures are taken from the first row only.
            Long entryId = 0L;

            // 1 设置主单据 id + sourcebillid
            FAFDataSyncUtil.setRowXValue(result, "id", getId(), newRowMeta);
            FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")), newRowMeta);

            if (StringUtils.isNotEmpty(entryEntityNumber) && rowMeta.getFieldIndex(entryEntityNumber, false) != -1)
                entryId = rowX.getLong(rowMeta.getFieldIndex(entryEntityNumber));

            // 2 设置“直接输入”到result里面
            for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
                // 表头级度量只在第一行取值
                if (i > 0 && levelMeasureMap.get(1) != null && levelMeasureMap.get(1).contains(entry.getValue())) {
                    continue;
                }
                // 分录级度量在同一分录已取值时跳过
                if (i > 0 && levelMeasureMap.get(2) != null && levelMeasureMap.get(2).contains(entry.getValue()) && assignedEntryIds.contains(entryId)) {
                    continue;
                }
                int sourceFieldIndex = rowMeta.getFieldIndex(entry.getValue());
                FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(sourceFieldIndex), newRowMeta);
            }

            // 3 设置“财务核算维度”到result里面
            //根据prefix取值放到result
            for (String field : assistList) {
                // Assist fields are copied on every row, whatever their level.
                FAFDataSyncUtil.setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)), newRowMeta);
            }

            // 4 设置“配置默认值”到result
            Map<String, Object> defaultValueMap = this.paDataSyncPOJO.getDefaultValueMap();
            // Defaults and conditions run on every row and after the level checks, so they can
            // fill targets that were skipped above.
            for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                FAFDataSyncUtil.setRowXValue(result, entry.getKey(), entry.getValue(), newRowMeta);
            }

            // 5 设置“配置条件”到result
            Map<String, String> conditionMap = this.paDataSyncPOJO.getConditionMap();
            for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
                CalculateCondition calculateCondition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), entry.getValue());
                // A condition object is built per row and per entry, then evaluated against the
                // source row and its layout.
                FAFDataSyncUtil.setRowXValue(result, entry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, calculateCondition, rowMeta), newRowMeta);
            }

            // 6 设置“相对取数”到result里面
            AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();
            DateConversionTransFormer dateTransFormer = this.paDataSyncPOJO.getDateTransFormer();
            if (transformer != null) {
                transformer.convert(result, newRowMeta);
            }
            // 设置日期
            if (dateTransFormer != null) {
                dateTransFormer.convert(result, newRowMeta, rowX, rowMeta);
            }

            // i and the entry set change only after the row is built, so the checks for a row see
            // only earlier rows.
            i++;
            assignedEntryIds.add(entryId);
            // Each input row emits exactly one output row; no rows are merged.
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
