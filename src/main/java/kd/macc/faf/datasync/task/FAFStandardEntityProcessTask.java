package kd.macc.faf.datasync.task;

import kd.bos.algox.JobSession;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 实体数据源（凭证、业务凭证、临时表）的取数作业
 */
public final class FAFStandardEntityProcessTask {

    private FAFStandardEntityProcessTask() {
    }

    public static JobSession createSession(DataSourceTypeEnum type, FAFDataSyncDTO dto, DataSyncSchema<?> schema) {
        throw new UnsupportedOperationException("TODO(issue10-std)");
    }
}
