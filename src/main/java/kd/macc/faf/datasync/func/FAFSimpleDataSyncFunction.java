/*
 * Maps each source row to exactly one new target row. The constructor sorts field mappings into
 * direct copies and assist-dimension fields, builds per-type defaults, and has the POJO build its
 * transformers. A direct copy is a mapping whose source column exists. An assist field is one
 * whose source is absent or whose target is the date-conversion field, whose source starts with a
 * flex prefix, and whose target name is itself a source column. map fills a fresh row in a fixed
 * order: new id and source id, direct copies, assist fields, configured defaults, condition
 * results, then the relationship and date transformers. A later step overwrites an earlier one for
 * the same target.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 简单的 MapFunction （一一映射。 直接赋值、几乎无特殊判断）
 *
 */
public class FAFSimpleDataSyncFunction extends MapFunction {

    private static final long serialVersionUID = -4543539048464166208L;
    private RowMeta rowMeta;
    private RowMeta newRowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Per-field defaults: a single space for strings, 0L for longs, BigDecimal.ZERO for decimals,
     * and null for any other type.
     */
    private Object[] rowXValue;

    private Map<String, String> directInputMap;
    private List<String> assistList;

    public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO, Set<String> flexFields) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0, len = this.newRowMeta.getFields().length; i < len; i++) {
            if (DataType.StringType.equals(this.newRowMeta.getField(i).getDataType())) {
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
                    if (rowMeta.getFieldIndex(entry.getKey(), false) == -1){
                        continue;
                    }
                    this.assistList.add(entry.getKey());
                }

            } else {
                this.directInputMap.put(entry.getKey(), entry.getValue());
            }

        }

        // This must run before map, because map only reads the transformers back through the POJO
        // getters.
        paDataSyncPOJO.buildTransformer(newRowMeta);
    }


    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());

        // 1 设置主单据 id + sourcebillid
        FAFDataSyncUtil.setRowXValue(result, "id", DB.genGlobalLongId(), newRowMeta);
        // Each output row gets a new global id, while sourcebillid keeps the source row's own id.
        FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")), newRowMeta);

        // 2 设置“直接输入”到result里面
        for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
            int sourceFieldIndex = rowMeta.getFieldIndex(entry.getValue());
            FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(sourceFieldIndex), newRowMeta);
        }

        // 3 设置“财务核算维度”到result里面
        //根据prefix取值放到result
        for (String field : assistList) {
            FAFDataSyncUtil.setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)), newRowMeta);
        }

        // 4 设置“配置默认值”到result
        Map<String, Object> defaultValueMap = this.paDataSyncPOJO.getDefaultValueMap();
        // Defaults run after the copies, so they override a mapped value for the same target.
        for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
            FAFDataSyncUtil.setRowXValue(result, entry.getKey(), entry.getValue(), newRowMeta);
        }

        // 5 设置“配置条件”到result
        Map<String, String> conditionMap = this.paDataSyncPOJO.getConditionMap();
        for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
            // A condition object is built per row and per entry, then evaluated against the source
            // row and its layout.
            CalculateCondition calculateCondition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), entry.getValue());
            FAFDataSyncUtil.setRowXValue(result, entry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, calculateCondition, rowMeta), newRowMeta);
        }

        // 6 设置“相对取数”到result里面
        AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();
        DateConversionTransFormer dateTransFormer = this.paDataSyncPOJO.getDateTransFormer();
        // Either transformer may be absent; the date transformer also reads the source row, so it
        // needs both rows and both layouts.
        if (transformer != null) {
            transformer.convert(result, newRowMeta);
        }
        // 设置日期
        if (dateTransFormer != null) {
            dateTransFormer.convert(result, newRowMeta, rowX, rowMeta);
        }

        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
