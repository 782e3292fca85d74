/*
 * Computes cumulative calculated measures for one group of summary rows. The constructor resolves
 * each needed column to an index: measures in the total row meta, and the period number, year,
 * quarter and scope columns in the joined row meta. reduce sorts the group by period number and
 * adds zero-measure rows for selected periods of the same year that come after the first row but
 * have no row. It then keeps a running sum for each calculated measure, restarting it when the
 * scope value changes, and emits each row cut to the total width.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.algox.FAFJoinLinkInfo;

/**
 * 汇总行的计算度量：按期间号排序，累计同一年度（或季度）的关联度量。<br/>
 * 组内所选期间缺行而之前期间有行时，补一行新的汇总行（summaryid = 1）；之前期间的行（summaryid = 9）不写入。
 */
public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    private final int[] calculateIndexes;

    private final int[] linkIndexes;

    private final int[] scopeIndexes;

    private final int[] measureIndexes;

    private final int idIndex;

    private final int periodIndex;

    private final int summaryIdIndex;

    private final int numberIndex;

    private final int yearIndex;

    private final int quarterIndex;

    private final List<FAFBdPeriodInfo> periods;

    public FAFSummaryCalculateGroupReduceFunction(RowMeta totalRowMeta, RowMeta joinedRowMeta, FAFSummaryCalculateDTO dto) {
        this.resultRowMeta = totalRowMeta;
        List<String> calculates = dto.getCalculateMeasures();
        calculateIndexes = calculates.stream().mapToInt(totalRowMeta::getFieldIndex).toArray();
        // linkIndexes[i] and scopeIndexes[i] belong to the calculated measure at
        // calculateIndexes[i], and all three arrays follow the order of the DTO's list.
        linkIndexes = calculates.stream().mapToInt(m -> totalRowMeta.getFieldIndex(dto.getLinkMeasures().get(m))).toArray();
        FAFJoinLinkInfo link = dto.getLink();
        scopeIndexes = calculates.stream().mapToInt(m -> joinedRowMeta.getFieldIndex(link.getLinkFieldName(dto.getRefDimensionProps().get(m))))
            .toArray();
        measureIndexes = dto.getMeasureFields().stream().mapToInt(totalRowMeta::getFieldIndex).toArray();
        idIndex = totalRowMeta.getFieldIndex("id");
        periodIndex = totalRowMeta.getFieldIndex(link.getLeftField());
        summaryIdIndex = totalRowMeta.getFieldIndex("summaryid");
        numberIndex = joinedRowMeta.getFieldIndex(link.getOrderField());
        yearIndex = joinedRowMeta.getFieldIndex(link.getReplaceGroupField());
        quarterIndex = joinedRowMeta.getFieldIndex(link.getLinkFieldName("periodquarter"));
        // The order of this list does not matter, because the group is sorted again after rows are
        // added.
        periods = new ArrayList<>(dto.getBdPeriodMap().values());
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> group = new ArrayList<>();
        rows.forEach(group::add);
        // Rows that have no period number sort first.
        group.sort(Comparator.comparing(row -> row.getInteger(numberIndex), Comparator.nullsFirst(Comparator.naturalOrder())));
        RowX first = group.get(0);
        Integer firstNumber = first.getInteger(numberIndex);
        for (FAFBdPeriodInfo period : periods) {
            Integer number = period.getPeriodnumber();
            // With rows for periods 1 and 3 and selected periods 1 to 4, rows for periods 2 and 4
            // are added. Selected periods before the first row, or in another year, are not added.
            if (firstNumber != null && number > firstNumber && period.getPeriodyear().equals(first.getInteger(yearIndex))
                && group.stream().noneMatch(row -> number.equals(row.getInteger(numberIndex)))) {
                // The copy keeps the first row's dimensions and year. It then gets its own id, the
                // period's id, number and quarter, a summaryid of 1 and zero measures.
                RowX complement = new RowX(first.values().clone());
                complement.set(idIndex, DB.genGlobalLongId());
                complement.set(periodIndex, period.getId());
                complement.set(summaryIdIndex, 1L);
                complement.set(numberIndex, number);
                complement.set(quarterIndex, period.getPeriodquarter());
                for (int index : measureIndexes) {
                    complement.set(index, BigDecimal.ZERO);
                }
                group.add(complement);
            }
        }
        group.sort(Comparator.comparing(row -> row.getInteger(numberIndex), Comparator.nullsFirst(Comparator.naturalOrder())));
        BigDecimal[] sums = new BigDecimal[calculateIndexes.length];
        Object[] scopes = new Object[calculateIndexes.length];
        for (RowX row : group) {
            for (int i = 0; i < calculateIndexes.length; i++) {
                Object scope = row.get(scopeIndexes[i]);
                // The sum restarts when the scope differs from the previous row's scope. For
                // example, linked values 10, 20, 30 and 40 with quarters 1, 1, 1 and 2 give 10,
                // 30, 60 and then 40.
                if (sums[i] == null || !Objects.equals(scope, scopes[i])) {
                    sums[i] = BigDecimal.ZERO;
                    scopes[i] = scope;
                }
                BigDecimal value = row.getBigDecimal(linkIndexes[i]);
                // A null linked value adds nothing, so the row still receives the sum so far.
                sums[i] = value == null ? sums[i] : sums[i].add(value);
                row.set(calculateIndexes[i], sums[i]);
            }
            // Columns beyond the total row meta, such as the joined period columns, are dropped.
            collector.collect(new RowX(Arrays.copyOf(row.values(), resultRowMeta.getFieldCount())));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
