/*
 * Maps inventory period-balance rows into the requested model period. The period column is retyped
 * to long and overwritten with periodId. The balance quantity columns named in QTY_BAL are renamed
 * in the result meta by dropping the _bal suffix, while their values stay at the same positions.
 * Rows from a period earlier than periodInteger keep only their *_bal values, and every other
 * source measure is set to zero. A row whose checked measures are all null or zero gets id 0, so
 * the caller can drop it.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 存货期间余额：数量取结存列（qty_bal 等按 qty 等输出），期间改为所取期间的 ID。<br/>
 * 早于所取期间、仍在结存的行只计结存（*_bal 列），其余度量清零；所有度量为零的行 id 置 0，由调用方过滤。
 */
public class InvMeasureValueMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private static final String BAL = "_bal";

    /**
     * Only these three columns are renamed; any other column ending in _bal keeps its name but is
     * still treated as a balance in map.
     */
    private static final Set<String> QTY_BAL = new HashSet<>(Arrays.asList("qty_bal", "baseqty_bal", "qty2nd_bal"));

    private final RowMeta resultRowMeta;

    private final Set<String> sourceMeasures;

    private final Long periodId;

    private final Integer periodInteger;

    public InvMeasureValueMapFunction(RowMeta rowMeta, Set<String> sourceMeasures, Long periodId, Integer periodInteger) {
        setSourceRowMeta(rowMeta);
        this.sourceMeasures = sourceMeasures;
        this.periodId = periodId;
        this.periodInteger = periodInteger;
        Field[] fields = new Field[rowMeta.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            Field field = rowMeta.getField(i);
            String name = field.getName();
            if ("period".equals(name)) {
                fields[i] = new Field(name, DataType.LongType);
            } else {
                // For example, qty_bal becomes qty and baseqty_bal becomes baseqty, while their
                // data types are kept.
                fields[i] = new Field(QTY_BAL.contains(name) ? name.substring(0, name.length() - BAL.length()) : name, field.getDataType());
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        RowMeta source = getSourceRowMeta();
        // Periods are compared as integers, so row and parameter must use the same encoding; for
        // example, row 3 against periodInteger 5 is carried, and row 5 against 5 is not.
        boolean carried = row.getInteger(source.getFieldIndex("period")) < periodInteger;
        boolean allZero = true;
        for (int i = 0; i < source.getFieldCount(); i++) {
            String name = source.getField(i).getName();
            boolean balance = name.endsWith(BAL);
            // Only columns ending in _bal or named in sourceMeasures are checked; dimensions and
            // other fields never affect allZero.
            if (!balance && !sourceMeasures.contains(name)) {
                continue;
            }
            if (carried && !balance) {
                row.set(i, BigDecimal.ZERO);
            }
            BigDecimal value = row.getBigDecimal(i);
            // A carried row is tested after zeroing, so its result depends only on its balance
            // columns.
            allZero &= value == null || value.signum() == 0;
        }
        row.set(source.getFieldIndex("period"), periodId);
        if (allZero) {
            // The period is set before this check, so even a dropped row carries periodId.
            row.set(source.getFieldIndex("id"), 0L);
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
