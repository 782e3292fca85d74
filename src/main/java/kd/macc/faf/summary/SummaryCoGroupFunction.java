/*
 * Links one summary-table group with its detail rows and writes both back in one extended schema.
 * The constructor appends the summaryid column and finds where the ordinary measures begin.
 * coGroup then passes each detail row through with the group's summary id added. Last, it writes
 * one summary row whose ordinary measures are the detail sums, plus the stored amounts when the
 * summary is incremental. In that summary row the summaryid column holds a marker: 0 for an
 * existing summary and 1 for a newly created one.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

/**
 * CoGroup算子，用于汇总表和明细表的关联和汇总数据
 */
public class SummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final RowMeta newRowMeta;

    private final List<String> omNumbers;

    /**
     * Index of the first ordinary measure column: with 20 fields, 3 ordinary and 2 calculated
     * measures, this is 15, so ordinary measures sit at 15 to 17.
     */
    private final int startMeasureIndex;

    /**
     * Last column of newRowMeta; detail rows carry the summary id here, summary rows carry the 0/1
     * marker.
     */
    private final int summaryIdIndex;

    private final boolean incrementSummary;

    /**
     * Merges one summary-table group (summaryRows) with its detail rows (detailRows); the result schema is
     * the input schema plus a trailing long "summaryid" column.
     */
    public SummaryCoGroupFunction(RowMeta rowMeta, FAFSummaryDataDTO dto) {
        this.rowMeta = rowMeta;
        this.omNumbers = dto.getOrdinaryMeasureNumbers();
        String[] fieldNames = rowMeta.getFieldNames();
        DataType[] dataTypes = rowMeta.getDataTypes();
        fieldNames = Arrays.copyOf(fieldNames, fieldNames.length + 1);
        dataTypes = Arrays.copyOf(dataTypes, dataTypes.length + 1);
        fieldNames[fieldNames.length - 1] = "summaryid";
        dataTypes[dataTypes.length - 1] = DataType.LongType;
        this.summaryIdIndex = fieldNames.length - 1;
        this.newRowMeta = new RowMeta(fieldNames, dataTypes);
        int size = dto.getCalculateMeasureNumbers().size();
        // 度量字段位于末尾：总字段数 - 普通度量个数 - 计算度量个数
        startMeasureIndex = rowMeta.getFieldCount() - omNumbers.size() - size;
        this.incrementSummary = dto.isIncrementSummary();
    }

    @Override
    public void coGroup(Iterable<RowX> summaryRows, Iterable<RowX> detailRows, Collector collector) {
        // The one summary row emitted per group; calculated-measure columns in it are never set.
        RowX collectRowX = new RowX(newRowMeta.getFieldCount());
        boolean isAdd = false;
        // -----汇总表的逻辑处理
        Iterator<RowX> iterator = summaryRows.iterator();
        // One running total per ordinary measure, in omNumbers order, starting at zero so null
        // amounts add nothing.
        BigDecimal[] bigDecimals = new BigDecimal[omNumbers.size()];
        Arrays.fill(bigDecimals, BigDecimal.ZERO);
        Long summaryId;
        if (iterator.hasNext()) {
            // Only the first summary row in the group is read; column 0 holds its id.
            RowX next = iterator.next();
            summaryId = next.getLong(0);
            collectRowX.set(summaryIdIndex, 0L);
            // Copies the dimension columns 1 to startMeasureIndex - 1.
            for (int i = 1; i < startMeasureIndex; i++) {
                collectRowX.set(i, next.get(i));
            }
            if (incrementSummary) {
                // 增量汇总时累加原始汇总表金额
                for (int i = 0; i < omNumbers.size(); i++) {
                    BigDecimal originValue = next.getBigDecimal(startMeasureIndex + i);
                    if (originValue != null) {
                        bigDecimals[i] = bigDecimals[i].add(originValue);
                    }
                }
            }
        } else {
            // No summary row means the group holds only new details, so a fresh id is generated.
            isAdd = true;
            // 仅有新增明细的情况下，需要自行生成Id
            summaryId = DB.genGlobalLongId();
            collectRowX.set(summaryIdIndex, 1L);
        }
        collectRowX.set(0, summaryId);
        // --------明细处理
        RowX initRow = null;
        for (RowX row : detailRows) {
            if (initRow == null) {
                initRow = row;
            }
            // 构建新的明细数据用做写入
            RowX detailRowX = new RowX(newRowMeta.getFieldCount());
            // Copies every input column; the extra trailing column is filled just below.
            for (int i = 0; i < row.size(); i++) {
                detailRowX.set(i, row.get(i));
            }
            // 标记summary Id
            detailRowX.set(summaryIdIndex, summaryId);
            collector.collect(detailRowX);

            for (int i = 0; i < omNumbers.size(); i++) {
                // Measures are located by name in the input schema, so detail rows must share
                // rowMeta.
                BigDecimal bigDecimal = row.getBigDecimal(rowMeta.getFieldIndex(omNumbers.get(i)));
                if (bigDecimal != null) {
                    bigDecimals[i] = bigDecimals[i].add(bigDecimal);
                }
            }
        }
        // For a new summary, dimensions come from the first detail row; if both groups are empty,
        // the summary row keeps only its id, marker, zero measures and statuses.
        if (isAdd && initRow != null) {
            for (int i = 1; i < startMeasureIndex; i++) {
                collectRowX.set(i, initRow.get(i));
            }
        }
        // 更新汇总表的度量信息
        for (int i = 0; i < bigDecimals.length; i++) {
            collectRowX.set(startMeasureIndex + i, bigDecimals[i]);
        }
        collectRowX.set(newRowMeta.getFieldIndex("operationstatus"), 0L);
        collectRowX.set(newRowMeta.getFieldIndex("collectstatus"), 1L);
        collector.collect(collectRowX);
    }

    /**
     * Schema of every row this function collects, both detail and summary.
     */
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
