/*
 * Builds one balance query parameter for every pairing of organization and period up front, then
 * hands them out in order through hasNext and next. The constructor also derives the balance
 * fields to select from the DTO's selected fields. The account field comes first, followed by
 * every other field except id, period and those starting with account. getSelectorSet returns the
 * held set itself, not a copy.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.macc.faf.datasync.param.BalanceQueryParam;

/**
 * 总账余额查询参数：每个组织、期间一次查询
 */
public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

    private final Iterator<BalanceQueryParam> params;

    private final Set<String> selectorSet = new LinkedHashSet<>();

    public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, long accountTableId, Long bookTypeId,
        FAFDataSyncDTO dto) {
        List<BalanceQueryParam> list = new ArrayList<>();
        // Organizations form the outer loop, so all periods of one organization come out before
        // the next; two organizations and three periods give six parameters, and an empty set
        // gives none.
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                list.add(new BalanceQueryParam(orgId, periodId, accountTableId, bookTypeId));
            }
        }
        this.params = list.iterator();
        selectorSet.add("account");
        for (String field : dto.getSelectFieldSet()) {
            // 科目属性由科目表关联取得
            if (!"id".equals(field) && !"period".equals(field) && !field.startsWith("account.")) {
                selectorSet.add(field);
            }
        }
    }

    /**
     * 余额查询的字段（gl_balance 属性）
     */
    public Set<String> getSelectorSet() {
        return selectorSet;
    }

    @Override
    public boolean hasNext() {
        return params.hasNext();
    }

    @Override
    public BalanceQueryParam next() {
        return params.next();
    }
}
