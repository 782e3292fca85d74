/*
 * Reads general-ledger balance rows as an AlgoX input. The row structure given at construction
 * decides which gl_balance fields are selected and in what order. read builds its filter from a
 * BalanceQueryParam and returns every matching row from one query as a single list.
 */
package kd.macc.faf.datasync.exec.input.glbalance;

import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.param.BalanceQueryParam;

/**
 * 总账余额查询结果：组织、期间、账簿类型及科目表下的科目余额
 */
public class GlBalanceCustomizedInput implements Input {

    private static final long serialVersionUID = 1L;

    /**
     * Its field names, in order, serve both as the select list in read and as the layout of each
     * returned row.
     */
    private final RowMeta rowMeta;

    private final BalanceQueryParam param;

    public GlBalanceCustomizedInput(RowMeta rowMeta, BalanceQueryParam param) {
        this.rowMeta = rowMeta;
        this.param = param;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> read() {
        // Org, period and account table are always filtered. The account table is reached through
        // the account reference, so only balances of accounts in that table match.
        QFilter filter = new QFilter("org", "=", param.getOrgId()).and("period", "=", param.getPeriodId())
            .and("account.accounttable", "=", param.getAccountTableId());
        // A null or zero book type adds no booktype condition. Example: bookTypeId 0 reads the
        // balances of every book type for the org and period.
        if (param.getBookTypeId() != null && param.getBookTypeId() != 0L) {
            filter.and("booktype", "=", param.getBookTypeId());
        }
        return OrmStore.query("gl_balance", String.join(",", rowMeta.getFieldNames()), filter.toArray(), null, 0).rows;
    }
}
