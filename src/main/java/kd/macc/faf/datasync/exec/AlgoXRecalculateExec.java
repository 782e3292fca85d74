/*
 * Recalculates current-period summary rows together with previous-period rows and writes the
 * results back to the summary table. Both inputs get a _dbflag column, and the co-group function
 * on the non-period dimensions sets that flag per row. Rows flagged 1 are inserted and rows
 * flagged 2 update their calculated measures. exec always returns TRUE, and the work only runs
 * when the caller commits the session.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.func.RecalcAndComplementCoGroupFunction;

/**
 * 汇总表重算：结合上期数据重算本期汇总数据，并新增或更新汇总表
 */
public class AlgoXRecalculateExec implements Exec<JobSession, Boolean> {
    private final DataExecRecalculate dataExecRecalculate;

    public AlgoXRecalculateExec(DataExecRecalculate dataExecRecalculate) {
        this.dataExecRecalculate = dataExecRecalculate;
    }

    @Override
    public Boolean exec(JobSession session) {
        // 重算，补齐数据
        execRecalculate(session);

        return Boolean.TRUE;
    }

    /**
     * 本期与上期汇总数据合并计算后，_dbflag为1的新增到汇总表，为2的更新汇总表
     */
    private void execRecalculate(JobSession session) {
        DataSyncModel syncModel = dataExecRecalculate.getModel();
        DataSetX currPeriodSum = session.fromInput(dataExecRecalculate.getCurrPeriodSumInput());
        DataSetX prevPeriodSum = session.fromInput(dataExecRecalculate.getPrevPeriodSumInput());
        // Both sides start with _dbflag = 0 so the co-group function has the column to set. Rows
        // that stay at 0 match neither filter below and are written nowhere.
        currPeriodSum = currPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});
        prevPeriodSum = prevPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});
        DataSetX dsxOutToSum = coCalc(currPeriodSum, prevPeriodSum);
        // create time
        if (syncModel.isHaveTimeField()) {
            // new Date() is evaluated once while the job is built, so every inserted row gets the
            // same creation timestamp.
            dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)},
                    new Object[]{new Date()});
        }
        // The flag and status columns are removed before the insert output is built, and that
        // output takes its row meta from whatever columns remain.
        DataSetX dsxInsertSum = dsxOutToSum.filter("_dbflag = 1")
                .removeFields(new String[]{"_dbflag", "operationstatus", "collectstatus"});
        String insertSQL = syncModel.getInsertSumTableSQL();
        Output dbOutputInsertSum = new XDbOutput("fias", insertSQL, dsxInsertSum.getRowMeta());
        dsxInsertSum.output(dbOutputInsertSum);

        // Update rows are projected to the model's update-measure selection, and that row meta is
        // passed to the update output.
        DataSetX dsxUpdateSum = dsxOutToSum.filter("_dbflag = 2").select(syncModel.getUpdateCalcMeasureSelectRows());
        String updateSQL = syncModel.getUpdateCalcMeasureSumTableSQL();
        Output dbOutputUpdateSum = new XDbOutput("fias", updateSQL, dsxUpdateSum.getRowMeta());
        dsxUpdateSum.output(dbOutputUpdateSum);
    }

    /* 与上期数据按维度（期间除外）合并计算 */
    private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
        DataSyncModel syncModel = dataExecRecalculate.getModel();
        CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData, new RecalcAndComplementCoGroupFunction(dsxSum.getRowMeta(),
                dataExecRecalculate.buildDataExecCalculate()));
        List<String> fields = syncModel.getAllDimensionFields();
        for (String field : fields) {
            // The period is left out of the join keys so a current row pairs with the
            // previous-period row that has the same other dimensions. For example, with dimensions
            // org, account and period, the rows join on org and account only.
            if (Objects.equals(field, syncModel.getPeriodNumber()))
                continue;
            coGroupDataSetX.on(field, field);
        }
        return coGroupDataSetX;
    }

}
