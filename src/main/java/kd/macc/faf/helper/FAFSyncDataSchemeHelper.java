package kd.macc.faf.helper;

import java.util.Set;

import kd.macc.faf.dto.OlapDataExtractingDTO;

/**
 * 取数方案工具
 */
public final class FAFSyncDataSchemeHelper {

    private FAFSyncDataSchemeHelper() {
    }

    /**
     * 多维数据方案的取数参数，不是多维数据方案时为 null
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(long schemeId, Set<Long> orgIds, Set<Long> periodIds) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }
}
