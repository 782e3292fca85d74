/*
 * Merges one dimension group's detail rows with the first existing summary row of that group. It
 * emits the details linked to the summary, then the summary itself. Summaries are widened or cut
 * to the detail layout, and column 0 holds the id.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.enums.OperationStatusEnum;

/**
 * 一组维度（dimensionFields）的明细行与已有汇总行合并：明细行 summaryid 指向汇总行（collectstatus 0）；
 * 汇总行（collectstatus 1）的普通度量为全部明细重新求和（不在原值上累加），summaryid 0 更新已有行、1 新增。
 * 没有明细的已有汇总行原样作为更新行输出。结果布局同明细（汇总行可无 summaryid 列）。
 */
public class IncrementSummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final int[] measureIndexes;

    public IncrementSummaryCoGroupFunction(RowMeta detailMeta, List<String> dimensionFields, List<String> ordinaryMeasures) {
        this.rowMeta = detailMeta;
        this.measureIndexes = ordinaryMeasures.stream().mapToInt(detailMeta::getFieldIndex).toArray();
    }

    @Override
    public void coGroup(Iterable<RowX> details, Iterable<RowX> summaries, Collector collector) {
        int summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        int collectIndex = rowMeta.getFieldIndex("collectstatus");
        Iterator<RowX> it = summaries.iterator();
        // Copying leaves the incoming summary row unchanged; any further summaries in the group
        // are not read.
        RowX sum = it.hasNext() ? new RowX(Arrays.copyOf(it.next().values(), rowMeta.getFieldCount())) : null;
        boolean exists = sum != null;
        // An existing summary keeps its id; otherwise a new id is drawn even if the group then has
        // neither details nor summary and emits nothing.
        long summaryId = exists ? sum.getLong(0) : DB.genGlobalLongId();
        BigDecimal[] sums = new BigDecimal[measureIndexes.length];
        boolean haveDetail = false;
        for (RowX row : details) {
            if (sum == null) {
                // With no existing summary, the first detail's values seed the new summary, giving
                // it the group's dimension values.
                sum = new RowX(row.values().clone());
            }
            haveDetail = true;
            SyncDataToSumGroupReduceFunction.add(sums, row, measureIndexes);
            row.set(summaryIdIndex, summaryId);
            row.set(collectIndex, "0");
            collector.collect(row);
        }
        if (sum == null) {
            return;
        }
        sum.set(0, summaryId);
        // Measures are overwritten only when details exist: details of 10 and 5 give 15 whatever
        // the old summary held.
        if (haveDetail) {
            SyncDataToSumGroupReduceFunction.set(sum, sums, measureIndexes);
        }
        sum.set(rowMeta.getFieldIndex("operationstatus"), OperationStatusEnum.UNUSED.getCodeString());
        sum.set(collectIndex, "1");
        sum.set(summaryIdIndex, exists ? 0L : 1L);
        collector.collect(sum);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
