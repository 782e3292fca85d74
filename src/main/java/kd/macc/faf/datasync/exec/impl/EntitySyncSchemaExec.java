/*
 * Runs the sync pipeline for entity-sourced schemas on a distributed job session. Source rows are
 * read from the inputs and left-joined once per flex dimension against that dimension's ORM input
 * on its "hg" column. Dimension rows grouped by entryid are then joined in, multi-entry rows are
 * regrouped by id when configured, and rows are mapped to target fields. An optional condition map
 * follows, and the result is written through the inherited outDB and also returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.DimGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.MultiEntryClearMapFunction;
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class EntitySyncSchemaExec extends SyncSchemaExec<EntitySyncSchema> {
    private static final Log logger = LogFactory.getLog(EntitySyncSchemaExec.class);

    public EntitySyncSchemaExec(EntitySyncSchema schema, DataSyncParams params) {
        super(schema, params);
        // Recomputes the input batches from the same schema and params the base constructor
        // already used; hasNext and exec read this field.
        inputs = schema.getInputs(params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        logger.info("faf-sync-data: entity schema sync exec ");
        DataSetX dataSetX = session.fromInput(inputs);


        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
        Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();

        for (DataSyncDimension syncDimension : flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();

            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);
            // A left join keeps every source row, including rows whose source value has no match
            // in the flex table.
            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");

            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();


            // The row meta is taken from dataSetX before the reassignment, so the link function
            // gets the left side's columns plus the link fields described by joinInfo.
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));

        }

        Input dimInput = schema.getDimInput(params);
        if (dimInput != null) {
            DataSetX dsxDim = session.fromInput(dimInput);
            Set<String> dimFlexFields = schema.getDimFlexFields();
            // Groups dimension rows by entryid and reduces each group with DimGroupReduceFunction
            // over the dim flex fields, so the join below meets one reduced stream keyed by
            // entryid.
            DataSetX dsxEntryDim = dsxDim
                .groupBy(new String[]{"entryid"})
                .reduceGroup(new DimGroupReduceFunction(dimFlexFields));
            FAFJoinLinkInfo joinDimInfo = new FAFJoinLinkInfo();
            joinDimInfo.setLeftField("_entryid_dim");
            joinDimInfo.setRightField("entryid");

            // Each dim flex field is added as a string link field taken from the right side of the
            // join.
            for (String dimFlexField : dimFlexFields) {
                joinDimInfo.addLinkField(dimFlexField, DataType.StringType);
            }
            dataSetX = dataSetX.leftJoin(dsxEntryDim)
                .on("_entryid_dim", "entryid")
                .withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinDimInfo));
        }

        // Built from the row meta as it stands before the multi-entry step, then applied after it.
        SyncMapFunction syncMapFunction = new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers);

        List<DataSyncTransfer> multiEntryDataTransfers = schema.getMultiEntryDataTransfers();
        if (schema.isConfigMultiEntry()) {
            // Rows sharing the same id are reduced together by MultiEntryClearMapFunction using
            // the multi-entry transfers.
            dataSetX = dataSetX.groupBy(new String[]{"id"}).reduceGroup(new MultiEntryClearMapFunction(dataSetX.getRowMeta(), multiEntryDataTransfers));
        }

        DataSetX dsxOut = dataSetX.map(syncMapFunction);
        DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
        // A null condition, or one that is not configured, leaves the mapped rows unfiltered.
        if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        // Writing happens here, and the same data set is still returned to the caller.
        outDB(dsxOut);
        return dsxOut;

    }

}
