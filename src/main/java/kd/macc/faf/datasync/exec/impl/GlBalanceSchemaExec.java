/*
 * Runs the sync pipeline for general-ledger balance schemas. Balance inputs are read, left-joined
 * per flex dimension on the "hg" column, and optionally joined to bd_accountview to add account
 * attributes that measure conditions refer to. The rows are then mapped to target fields, passed
 * through an optional condition map, written through outDB and returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;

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
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class GlBalanceSchemaExec extends SyncSchemaExec<GlBalanceSyncSchema> {
    private static final Log logger = LogFactory.getLog(GlBalanceSchemaExec.class);
    public GlBalanceSchemaExec(GlBalanceSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {

        DataSetX dataSetX = session.fromInput(inputs);
        logger.info("[faf] inv sync exec ");
        schema.getSyncDTO();
        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();




        Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
        for (DataSyncDimension syncDimension : flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();

            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);
            // The left join keeps balance rows that have no flex match.
            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");

            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();


            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));

        }
        // getAccountSelectField adds "id" whenever it finds any account property, so a non-empty
        // set has at least two entries, for example {"number as account.number", "id"}, and an
        // empty one has none.
        if (schema.getAccountSelectField().size() > 1) {
            // The selects are alias expressions such as "number as account.number", so the joined
            // columns carry the same names the conditions parse.
            OrmInput accountViewInput = new OrmInput("kd.fi.pa.datasync.GlBalanceSchemaExec.accountView", "bd_accountview", String.join(",", schema.getAccountSelectField()), null);

            DataSetX accountViewDsx = session.fromInput(accountViewInput);
            // Balance rows join account views through account = id, and the id field is removed
            // after the join.
            dataSetX = dataSetX.leftJoin(accountViewDsx).on("account", "id").removeFields(new String[]{"id"});

        }






        //按照同步字段规则转换对应成目标数据


        DataSetX dsxOut = dataSetX.map(new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers));
        DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
        if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
            // Applied only when a condition exists and is configured.
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        outDB(dsxOut);
        return dsxOut;
    }
}
