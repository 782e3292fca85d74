/*
 * For one organization's group of detail rows, queries that organization's existing summary rows
 * for the period range given by getPeriodQFilter(true) and emits them in the model's
 * selected-field layout. Only the first row of the group is read, to take the organization value
 * at orgIndex. The query runs once per group. Each result row is copied position by position into
 * a new RowX sized to resultMeta, which is built once in the constructor from the same entity and
 * select fields.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 一个组织的明细行（已填 dimhash）进，该组织本期及上期的已有汇总行出（模型布局，不含 summaryid）
 */
public class IncrementSummaryGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Position of the model's org field in the incoming detail-row layout, resolved once so reduce
     * does not look it up for every group.
     */
    private final int orgIndex;

    private final DataExecSummary summary;

    private final RowMeta resultMeta;

    public IncrementSummaryGroupReduceFunction(RowMeta detailMeta, DataExecSummary summary) {
        DataSyncModel model = summary.getModel();
        this.orgIndex = detailMeta.getFieldIndex(model.getOrgNumber());
        this.summary = summary;
        this.resultMeta = ORM.create().createRowMeta(model.getEntitynumber(), model.getSelectFields());
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();
        // An empty group emits nothing and runs no query.
        if (!it.hasNext()) {
            return;
        }
        DataSyncModel model = summary.getModel();
        // The org equality is combined with the period filter, so the query returns summary rows
        // for this one org only.
        QFilter filter = new QFilter(model.getOrgNumber(), "=", it.next().get(orgIndex)).and(summary.getPeriodQFilter(true));
        try (DataSet dataSet = ORM.create().queryDataSet("faf.summary.increment", model.getEntitynumber(),
                model.getSelectFields(), filter.toArray())) {
            for (Row row : dataSet) {
                RowX sum = new RowX(resultMeta.getFieldCount());
                // Copying by index relies on the query returning columns in the order of
                // getSelectFields, the same list that built resultMeta.
                for (int i = 0; i < resultMeta.getFieldCount(); i++) {
                    sum.set(i, row.get(i));
                }
                collector.collect(sum);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
