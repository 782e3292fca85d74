package kd.macc.faf.datasync.task;

import java.util.Map;

import kd.bos.algox.JobSession;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 多维数据取数作业
 */
public final class FAFOlapDataProcessTask {

    private static final FAFOlapDataProcessTask INSTANCE = new FAFOlapDataProcessTask();

    private FAFOlapDataProcessTask() {
    }

    public static FAFOlapDataProcessTask getInstance() {
        return INSTANCE;
    }

    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO dto) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }

    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO dto, OlapMultipleSplitSQLBuilder builder) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }

    public JobSession execute(OlapDataExtractingDTO dto, long modelId, OlapSQLBuilder sqlBuilder, Map<String, Map<String, Long>> transIdMap) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }
}
