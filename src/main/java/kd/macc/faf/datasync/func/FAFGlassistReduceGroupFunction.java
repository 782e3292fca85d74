/*
 * Collapses each group of source rows into output rows that keep the source columns and spread
 * assist-dimension values into separate target columns, one per accounting type. The constructor
 * keeps only the field mappings whose source name starts with a flex prefix. It appends any of
 * those target columns that the source layout lacks and prepares a default value array for new
 * rows. reduce copies source columns from the first row of each output row, then writes every
 * row's assist value into the mapped target whose source suffix equals that row's type. Rows with
 * a null or zero entry id close the current output row and start a fresh one.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.helper.EntityMetaHelper;

/**
 * 分组合并行，将辅助核算维度的值按核算类型写入对应的目标字段
 */
public class FAFGlassistReduceGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = 7786553560664183903L;

    private final RowMeta rowMeta;
    private final FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Holds target field to source field, only for mappings whose source starts with a flex
     * prefix; a mapping that matches two prefixes still yields one entry, because the key repeats.
     */
    private final Map<String, String> flexFieldMappings = new HashMap<>(10); //特殊 赋值映射
    private final String flexField; // 特殊 <财务核算维度>
    private final List<String> assistPrefixs; // 特殊 财务核算维度
    /**
     * Non-string fields stay null; reduce clones this array for every new output row, so writes to
     * one row do not reach the next.
     */
    private final Object[] rowXValue; // 按newRowMeta初始化的默认值，字符串字段为空串
    private final String entityNumber;

    public FAFGlassistReduceGroupFunction(RowMeta rowMeta, RowMeta resultRowMeta, FAFDataSyncPOJO paDataSyncPOJO, String flexField, String entityNumber) {
        this.rowMeta = rowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.flexField = flexField;
        this.entityNumber = entityNumber;

        assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());//获取以前缀开头的 辅助属性

        Map<String, String> fieldMappings = paDataSyncPOJO.getFieldMappings();
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            for (String assistPrefix : assistPrefixs) {
                if (entry.getValue().startsWith(assistPrefix)) {
                    //只映射“财务核算维度”底下的字段
                    flexFieldMappings.put(entry.getKey(), entry.getValue());
                }
            }
        }

        Field[] leftFields = rowMeta.getFields(); // 源数据的列
        List<Field> fieldList = new ArrayList<>(Arrays.asList(leftFields));
        // Only targets absent from the source layout are appended, copied from the result layout,
        // so source columns keep indexes 0..n-1 and reduce can copy them by position.
        for (String targetField : flexFieldMappings.keySet()) {
            // 如果源列不包含该字段，则需要添加该字段。
            if (rowMeta.getFieldIndex(targetField, false) == -1) {
                fieldList.add(resultRowMeta.getField(targetField).copy());
            }
        }

        this.newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        this.rowXValue = new Object[this.newRowMeta.getFieldCount()];
        // Example: a layout of [id long, name string, f1 string] gives defaults {null, "", ""}.
        for (int i = 0, len = this.newRowMeta.getFields().length; i < len; i++) {
            if (DataType.StringType.equals(this.newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = "";
            }
        }

    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX reRowX = new RowX(newRowMeta.getFieldCount());
        reRowX.setValues(rowXValue.clone());

        int i = 0;
        for (RowX rowX : iterable) {
            // i counts rows since the last reset, so only the first row of each output row
            // supplies the source columns.
            if (i++ == 0) {
                for (int j = 0; j < rowMeta.getFieldCount(); j++) {
                    reRowX.set(j, rowX.get(j));
                }
            }

            // The entry id comes from the configured entry field, or from "id" when none is
            // configured.
            Long entryId = rowX.getLong(rowMeta.getFieldIndex(paDataSyncPOJO.getEntryNumber() == null ? "id" : paDataSyncPOJO.getEntryNumber()));
            // When the first row after a reset has a zero id, the emitted row holds that row's
            // source columns but no assist values.
            if (entryId == null || entryId == 0L) {
                collector.collect(reRowX); // 添加 RowX 到结果集，在下一行重置 result
                reRowX = new RowX(newRowMeta.getFieldCount());
                reRowX.setValues(rowXValue.clone());
                // Resetting i makes the next row act as first, and it stops the final emit when no
                // rows follow.
                i = 0;
                continue;
            }

            Object flexFieldValue = rowX.get(rowMeta.getFieldIndex(flexField + "_assval" + entityNumber)); // 辅助资料值
            String asstype = rowX.getString(rowMeta.getFieldIndex(flexField + "_asstype" + entityNumber)); // 核算项目类型

            // Rows skipped here have already raised i, so their output row is still emitted at the
            // end.
            if (asstype == null || flexFieldValue == null) {
                continue; // 跳过当前行，继续处理下一行
            }
            for (Map.Entry<String, String> entry : this.flexFieldMappings.entrySet()) {
                for (String assistPrefix : assistPrefixs) {
                    // Example: for prefix "p" and mapped source "p.x", substring(1 + 1) gives "x",
                    // and the target is set only when asstype equals "x".
                    if (entry.getValue().startsWith(assistPrefix) && entry.getValue().substring(assistPrefix.length() + 1).equals(asstype)) {
                        // A later row in the group with the same type overwrites the value written
                        // by an earlier one.
                        reRowX.set(newRowMeta.getFieldIndex(entry.getKey()), flexFieldValue);
                        setRowXValue(reRowX, entry.getKey(), flexFieldValue);
                    }
                }
            }
        }

        // Emits the last open row; this is skipped for an empty group or when the last row
        // triggered a reset.
        if (i != 0){
            collector.collect(reRowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
