/*
 * Collapses a group of detail rows that share dimensions into one new summary row. Each detail row
 * is passed through with summaryid set to a freshly generated id and collectstatus "0". The
 * summary row starts as a copy of the first row's values and gets the summed ordinary measures,
 * operationstatus UNUSED, collectstatus "1" and summaryid 1. It is emitted after all detail rows.
 * The static add and set helpers hold the null-skipping sum logic.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.enums.OperationStatusEnum;

/**
 * 一组维度相同的明细行汇总为一条新汇总行：明细行 summaryid 指向新汇总行（collectstatus 0）；
 * 汇总行取首行维度、普通度量求和（collectstatus 1，summaryid 1 表示新增）
 */
public class SyncDataToSumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final int[] measureIndexes;

    private final int summaryIdIndex;

    private final int collectIndex;

    public SyncDataToSumGroupReduceFunction(RowMeta rowMeta, List<String> ordinaryMeasures) {
        this.rowMeta = rowMeta;
        // Each ordinary measure name is resolved to its column index once, in list order; sums
        // uses the same positions.
        this.measureIndexes = ordinaryMeasures.stream().mapToInt(rowMeta::getFieldIndex).toArray();
        this.summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        this.collectIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // One id is generated per group before iterating, and every detail row in the group points
        // to it.
        long summaryId = DB.genGlobalLongId();
        RowX sum = null;
        BigDecimal[] sums = new BigDecimal[measureIndexes.length];
        for (RowX row : rows) {
            if (sum == null) {
                // The clone gives the summary its own values array, so later changes to it leave
                // the first detail row unchanged.
                sum = new RowX(row.values().clone());
            }
            add(sums, row, measureIndexes);
            row.set(summaryIdIndex, summaryId);
            row.set(collectIndex, "0");
            collector.collect(row);
        }
        // sum stays null for an empty group, and then no summary row is emitted.
        if (sum != null) {
            // Position 0 of the copied row receives the generated id that the detail rows
            // reference.
            sum.set(0, summaryId);
            set(sum, sums, measureIndexes);
            sum.set(rowMeta.getFieldIndex("operationstatus"), OperationStatusEnum.UNUSED.getCodeString());
            sum.set(collectIndex, "1");
            sum.set(summaryIdIndex, 1L);
            collector.collect(sum);
        }
    }

    /** 累加各度量，空值跳过 */
    static void add(BigDecimal[] sums, RowX row, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            BigDecimal value = row.getBigDecimal(indexes[i]);
            if (value != null) {
                // For example, the values null, 5 and 3 give 8: the null is skipped rather than
                // treated as zero.
                sums[i] = sums[i] == null ? value : sums[i].add(value);
            }
        }
    }

    /** 写回合计，全空为 0 */
    static void set(RowX row, BigDecimal[] sums, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            // A measure that was null on every row is written as zero, never null.
            row.set(indexes[i], sums[i] == null ? BigDecimal.ZERO : sums[i]);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
