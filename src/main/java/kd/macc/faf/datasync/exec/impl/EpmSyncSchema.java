/*
 * Schema for EPM data sources that yields no input batches, so a SyncSchemaExec built on it
 * reports hasNext false and returns null from exec.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EpmDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;

/**
 * 来源为EPM数据表的方案不做同步处理，不提供输入
 */
public class EpmSyncSchema extends NoEntitySyncSchema<EpmDataSource> {
   private static final long serialVersionUID = -2294932806082469384L;

    public EpmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        // An empty list rather than null lets callers iterate the batches without a null check.
        return Collections.emptyList();
    }
}
