/*
 * Runs the BCM sync pipeline on a job session. The input rows are grouped by the imported
 * dimensions' source numbers and reduced with the measure map, then mapped from member numbers to
 * ids with the dimension map, then reshaped by SyncMapFunction using the schema's transfers, and
 * finally written out. Each stage is built from the row meta of the stage before it.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.BcmNumberToIdMapFunction;
import kd.macc.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class BcmSyncSchemaExec extends SyncSchemaExec<BcmSyncSchema> {

    private static final Log logger = LogFactory.getLog(BcmSyncSchemaExec.class);

    public BcmSyncSchemaExec(BcmSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);
        String[] importDimension = schema.getImportDimionsions();
        logger.info("[faf] bcm sync exec : import dimension {}", Arrays.toString(importDimension));
        Map<Map<String, String>, String> importMeasureMap = schema.getImportMeasureMap();
        logger.info("[faf] bcm sync exec : import measure map {}", importMeasureMap);
        // The grouping keys are the same source numbers used as keys in the dimension map passed
        // to the next stage.
        DataSetX dsxSource = dataSetX.groupBy(importDimension)
                .reduceGroup(new BcmRowToColGroupReduceFunction(dataSetX.getRowMeta(), importDimension, importMeasureMap));
        Map<String, BcmSyncDimension> importDimionsionMap = schema.getImportDimionsionMap();
        DataSetX dsxWithIds = dsxSource.map(new BcmNumberToIdMapFunction(dsxSource.getRowMeta(), importDimionsionMap));
        List<DataSyncTransfer> dataTransfers = getSchema().getDataTransfers();
        DataSetX dsxOut = dsxWithIds.map(new SyncMapFunction(dsxWithIds.getRowMeta(), dataTransfers));
        // The output is written through outDB before the same dataset is returned to the caller.
        outDB(dsxOut);
        return dsxOut;
    }
}
