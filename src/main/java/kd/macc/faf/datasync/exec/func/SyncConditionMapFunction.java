/*
 * Filters each row against per-field sync conditions and resets the target field when a condition
 * fails, without dropping any rows. For every condition field that has a FilterCondition, map
 * builds a formula context from the row. Dotted field names are computed through the condition's
 * DataSyncTransfer, and plain names are read from the source row by index. A null decimal operand
 * resets the target directly. Otherwise the formula is evaluated, and a Boolean false resets the
 * target to a type-specific empty value.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncConditionMapFunction extends MapFunction {
    private static final long serialVersionUID = -9111964151902900400L;

    private final DataSyncCondition dataSyncCondition;


    public SyncConditionMapFunction(RowMeta rowMeta, DataSyncCondition dataSyncCondition) {
        setSourceRowMeta(rowMeta);
        this.dataSyncCondition = dataSyncCondition;
    }


    public DataSyncCondition getDataSyncCondition() {
        // prepare runs with the source row meta on every call, so map prepares the condition twice
        // per row, once for each of its two calls here.
        dataSyncCondition.prepare(getSourceRowMeta());
        return dataSyncCondition;
    }

    @Override
    public RowX map(RowX row) {
        DataSyncCondition syncCondition = getDataSyncCondition();
        Set<String> conditionFields = getDataSyncCondition().getConditionFields();
        for (String fieldKey : conditionFields) {
            FilterCondition filterCondition = syncCondition.getFilterCondition(fieldKey);
            if (filterCondition == null) {
                continue;
            }
            int targetFieldIndex = getSourceRowMeta().getFieldIndex(fieldKey);
            DataType targetDataType = getSourceRowMeta().getDataType(targetFieldIndex);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            Map<String, Object> ctx = new HashMap<>();
            // Set when a plain decimal operand is null. The formula is then skipped for this field
            // and the target is reset, as if the condition were false.
            boolean alwaysFalse = false;
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                Object val;
                // A dotted name is not a column of the source meta, so its value is produced by
                // the transfer registered for that name.
                if (fieldName.contains(".")) {
                    DataSyncTransfer dataSyncTransfer = syncCondition.getDataSyncTransfer(fieldName);
                    val = dataSyncTransfer.transferToValue(row);
                    ctx.put(fieldName, val);
                } else {
                    int fieldIndex = getSourceRowMeta().getFieldIndex(fieldName);
                    DataType dataType = getSourceRowMeta().getDataType(fieldIndex);
                    val = row.get(fieldIndex);
                    // Only BigDecimal columns trigger the shortcut. A null in any other type goes
                    // into the context as null and still reaches the formula.
                    if (DataType.BigDecimalType.equals(dataType) && val == null) {
                        alwaysFalse = true;
                        break;
                    }
                    ctx.put(fieldName, val);
                }
            }
            if (alwaysFalse) {
                row.set(targetFieldIndex, nullValue(targetDataType));
                continue;
            }
            String formulaStr = syncCondition.getFormulaStr(fieldKey);
            try {
                if (StringUtils.isNotBlank(formulaStr)) {
                    Object object = FormulaEngine.execExcelFormula(formulaStr, ctx);
                    // Only an explicit Boolean false resets the target. True, null, non-Boolean
                    // results and a blank formula all leave the row value unchanged.
                    if (object instanceof Boolean && !((Boolean) object)) {
                        row.set(targetFieldIndex, nullValue(targetDataType));
                    }
                }
            } catch (Exception e) {
                LogFactory.getLog(SyncConditionMapFunction.class).error(e);
                // Any formula failure aborts the whole map. The formula text and the full context
                // are put into the error message.
                throw new KDBizException(e, new ErrorCode("algox_func_erro", String.format("formula:%1$s,ctx:%2$s", formulaStr, ctx)));
            }
        }
        return row;
    }

    /**
     * Picks the reset value by column type: a Long target becomes 0L, a String target becomes a
     * single space, and every other type becomes null.
     */
    private Object nullValue(DataType dataType) {
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        }
        if (DataType.StringType.equals(dataType)) {
            return " ";
        }
        return null;
    }


    @Override
    public RowMeta getResultRowMeta() {
        // map changes the incoming row in place, so the output layout equals the input layout.
        return getSourceRowMeta();
    }
}
