/*
 * Immutable parameters of one balance query. The account table is a primitive, so it is always
 * present, while the book type may be null; GlBalanceCustomizedInput treats a null or zero book
 * type as no filter.
 */
package kd.macc.faf.datasync.param;

import java.io.Serializable;

/**
 * 一次总账余额查询：组织、期间、科目表及账簿类型
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long orgId;

    private final Long periodId;

    private final long accountTableId;

    private final Long bookTypeId;

    public BalanceQueryParam(Long orgId, Long periodId, long accountTableId, Long bookTypeId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.accountTableId = accountTableId;
        this.bookTypeId = bookTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }
}
