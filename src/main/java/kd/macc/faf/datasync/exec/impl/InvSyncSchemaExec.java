/*
 * Runs the inventory sync pipeline. Inputs are read, InvMeasureValueMapFunction derives measure
 * values using the target period id and period integer, rows whose id is not positive are dropped,
 * and the rest are mapped to target fields. An optional condition map follows, then the rows are
 * written and returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.InvMeasureValueMapFunction;
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class InvSyncSchemaExec extends SyncSchemaExec<InvSyncSchema> {
    private static final Log logger = LogFactory.getLog(InvSyncSchemaExec.class);
    public InvSyncSchemaExec(InvSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {

        DataSetX dataSetX = session.fromInput(inputs);

        logger.info("[faf] inv sync exec ");
        Set<String> sourceMeasures = schema.getSourceMeasures();
        DataSetX dsX = dataSetX.map(new InvMeasureValueMapFunction(
                dataSetX.getRowMeta(),
                sourceMeasures,
                params.getPeriodId(),
                params.getPeriodInteger()));
        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
        // The filter runs after the measure map, so it tests the id as it stands after that
        // function.
        DataSetX dsxOut = dsX.filter("id > 0").map(new SyncMapFunction(dsX.getRowMeta(), dataTransfers));
        DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
        // The condition map is applied only when the condition is configured.
        if (dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        outDB(dsxOut);
        return dsxOut;


    }
}
