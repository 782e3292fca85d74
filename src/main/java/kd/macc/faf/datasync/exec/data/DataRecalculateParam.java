/*
 * Serializable carrier of one period and its organization set for recalculation; the set is stored
 * as given, not copied, so the caller's later changes show through.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Set;

/**
 * 重算范围：期间及组织
 */
public class DataRecalculateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long periodId;

    private final Set<Long> orgIdSet;

    public DataRecalculateParam(Long periodId, Set<Long> orgIdSet) {
        this.periodId = periodId;
        this.orgIdSet = orgIdSet;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }
}
