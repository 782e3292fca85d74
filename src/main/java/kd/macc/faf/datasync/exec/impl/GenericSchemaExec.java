/*
 * Runs a data-sync schema that has no dedicated executor and returns the job sessions that
 * produced output, leaving their submission to the caller. It first asks FAFSyncDataSchemeHelper
 * for an OLAP extraction DTO. When one exists, one session is created per split query from
 * OlapMultipleSplitSQLBuilder, and the entity path is never reached. Otherwise the schema object
 * is built from its dynamic object; for an EntitySyncSchema, EntitySyncSchemaExec is stepped with
 * hasNext and exec, with a fresh session per step.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;

/**
 * 没有专用执行器的方案：实体数据源按实体取数；EPM 及非同步的合并报表方案向多维数据服务取数，每次拆分的查询一个会话
 */
public class GenericSchemaExec {

    private final DataSyncModel syncModel;

    private final DataSyncParams params;

    public GenericSchemaExec(DataSyncModel syncModel, DataSyncParams params) {
        this.syncModel = syncModel;
        this.params = params;
    }

    /**
     * @return 有输出的会话，由调用方提交
     */
    public List<JobSession> exec(DynamicObject schemaDynamic) {
        List<JobSession> sessions = new ArrayList<>();
        OlapDataExtractingDTO olapDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(schemaDynamic.getLong("id"),
            params.getOrgIdSet(), params.getPeriodIdSet());
        if (olapDTO != null) {
            // The extracting values are built before the check, which reads them against the
            // caller's DataExtractingDTO from params exts.
            olapDTO.buildExtractingValues();
            if (KdOlapServerHelper.checkExtractingOlapData(olapDTO, (DataExtractingDTO) params.getExts().get("DataExtractingDTO"))) {
                FAFOlapDataProcessTask task = FAFOlapDataProcessTask.getInstance();
                OlapMultipleSplitSQLBuilder splits = task.validateDimMembersAndGetSQlBuilder(olapDTO);
                Map<String, Map<String, Long>> transIdMap = task.getEntityNumberTransIdMap(olapDTO, splits);
                // transIdMap is computed once and shared by the session of every split query.
                splits.forEachRemaining(query -> sessions.add(task.execute(olapDTO, (Long) syncModel.getPkValue(), query, transIdMap)));
            }
            // A failed check returns an empty list, and no entity extraction is attempted.
            return sessions;
        }
        DataSyncSchema<?> schema = BusinessDynamicObjectFactory.createDataSyncSchema(schemaDynamic);
        if (schema instanceof EntitySyncSchema) {
            EntitySyncSchemaExec exec = new EntitySyncSchemaExec((EntitySyncSchema) schema, params);
            while (exec.hasNext()) {
                // A session is created for every step, but only those whose exec result is
                // non-null are returned.
                JobSession session = AlgoX.createSession("faf_GenericSchemaExec",
                    ResManager.loadKDString("盈利能力分析数据同步", "AlgoXExecutor_0", "macc-faf-business"));
                DataSetX dataSetX = exec.exec(session);
                if (dataSetX != null) {
                    sessions.add(session);
                }
            }
        }
        // A schema that is neither OLAP-backed nor entity-based yields an empty list.
        return sessions;
    }
}
