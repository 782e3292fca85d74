/*
 * Recomputes calculation measures for current-period rows against the group's first
 * previous-period row, and creates current rows missing for carried values. The constructor
 * resolves the flag, period and optional account columns and gives each calculation measure its
 * indexes, so rows must follow that same layout. Each recomputed current row goes to mark, which
 * does nothing here; subclasses can override it to record changes through flagIndex.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.CalcMeasure;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.faf.enums.OperationStatusEnum;

/**
 * 本期汇总行（左）与上期汇总行（右，同维度、期间除外）计算计算度量：作用维度值相同（如同一年）时为上期值加本期关联度量，
 * 否则为本期关联度量。没有作用维度的，只有损益类型为 0 的科目承接上期。
 * 没有本期行的上期行（有承接值时）补齐为本期新行（新 id、普通度量为 0、标记新增）；上期行从不原样输出。
 * 本期行保留其 summaryid（0 更新、1 新增）。结果布局同左侧。
 */
public class CalcAndComplementCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;

    private final DataExecCalculate calculate;

    protected final int flagIndex;

    private final int periodIndex;

    private final int accountIndex;

    public CalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this(rowMeta, calculate, "summaryid");
    }

    protected CalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate, String flagField) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        this.flagIndex = rowMeta.getFieldIndex(flagField);
        this.periodIndex = rowMeta.getFieldIndex(calculate.getPeriodNumber());
        // Passing false lets the account column be absent, giving a negative index, so that only
        // measures with an attribute dimension carry.
        this.accountIndex = rowMeta.getFieldIndex(calculate.getAccountNumber(), false);
        calculate.getCalcMeasureList().forEach(measure -> measure.setRowMetaIndex(rowMeta));
    }

    @Override
    public void coGroup(Iterable<RowX> current, Iterable<RowX> previous, Collector collector) {
        Iterator<RowX> it = previous.iterator();
        RowX pre = it.hasNext() ? it.next() : null;
        boolean haveCurrent = false;
        for (RowX row : current) {
            haveCurrent = true;
            mark(row, calc(row, pre));
            collector.collect(row);
        }
        // Nothing is added when current rows exist, there is no previous row, or no measure
        // carries; here carry is judged on the previous row's account, inside calc on the current
        // row's.
        if (haveCurrent || pre == null || calculate.getCalcMeasureList().stream().noneMatch(m -> carry(m, pre))) {
            return;
        }
        // The new row copies the previous row's values, padded or cut to this layout, then gets a
        // new id in column 0, the current period and zero ordinary measures.
        RowX row = new RowX(Arrays.copyOf(pre.values(), rowMeta.getFieldCount()));
        row.set(0, DB.genGlobalLongId());
        row.set(periodIndex, calculate.getPeriodId());
        for (String measure : calculate.getOrdinaryMeasure()) {
            row.set(rowMeta.getFieldIndex(measure), BigDecimal.ZERO);
        }
        calc(row, pre);
        row.set(rowMeta.getFieldIndex("operationstatus"), OperationStatusEnum.UNUSED.getCodeString());
        row.set(rowMeta.getFieldIndex("collectstatus"), "1");
        // Flag 1 is converted to the flag column's type, marking the row as new.
        row.set(flagIndex, rowMeta.getDataType(flagIndex).convert(1));
        collector.collect(row);
    }

    /** 本期行计算后的标记，changed 表示计算度量有变 */
    protected void mark(RowX row, boolean changed) {
    }

    /** 计算本期行的计算度量，返回是否有变 */
    private boolean calc(RowX row, RowX pre) {
        boolean changed = false;
        for (CalcMeasure measure : calculate.getCalcMeasureList()) {
            BigDecimal value = nvl(row.getBigDecimal(measure.getLinkIndex()));
            // Link measure 30 now and 100 before give 130 when the measure carries, otherwise 30;
            // nulls count as zero.
            if (pre != null && carry(measure, row)) {
                value = value.add(nvl(pre.getBigDecimal(measure.getIndex())));
            }
            BigDecimal old = row.getBigDecimal(measure.getIndex());
            // compareTo ignores scale, so 1.0 and 1.00 count as unchanged, while a stored null
            // always counts as changed.
            changed |= old == null || old.compareTo(value) != 0;
            row.set(measure.getIndex(), value);
        }
        return changed;
    }

    private boolean carry(CalcMeasure measure, RowX row) {
        return measure.getMatch() && (StringUtils.isNotBlank(measure.getDimensionattrnb())
                || accountIndex >= 0 && calculate.isPltype0(row.getLong(accountIndex)));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
