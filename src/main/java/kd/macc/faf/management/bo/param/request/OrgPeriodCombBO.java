/*
 * A serializable organization and period id pair, used to name the tasks a request covers.
 */
package kd.macc.faf.management.bo.param.request;

import java.io.Serializable;

/**
 * 组织期间组合
 */
public class OrgPeriodCombBO implements Serializable {
    private Long orgId;
    private Long periodId;

    /**
     * Builds the pair directly; either id may be null since both are boxed.
     */
    public static OrgPeriodCombBO of(Long orgId, Long periodId) {
        OrgPeriodCombBO comb = new OrgPeriodCombBO();
        comb.orgId = orgId;
        comb.periodId = periodId;
        return comb;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
