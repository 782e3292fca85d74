/*
 * AlgoX row filter that keeps the rows not yet marked as passed for one check condition. The mark
 * is a serialized set of condition IDs in the _markpass_tag column.
 */
package kd.macc.faf.dataquery.func;

import java.io.IOException;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.framework.gray.LongIdSetFactory;

/**
 * 未标记为通过某校验条件的数据行（_markpass_tag 为空，或其中的条件ID集合不含该条件）
 */
public class DataDetailFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int markPassIndex;

    private final long conditionId;

    public DataDetailFilterFunction(RowMeta rowMeta, long conditionId) {
        // The column index is looked up once, so every row must carry the _markpass_tag field.
        this.markPassIndex = rowMeta.getFieldIndex("_markpass_tag");
        this.conditionId = conditionId;
    }

    @Override
    public boolean test(Row row) {
        String markPass = row.getString(markPassIndex);
        if (StringUtils.isBlank(markPass)) {
            return true;
        }
        try {
            return !LongIdSetFactory.deSeriablize(markPass).exist(conditionId);
        } catch (IOException e) {
            return true;
        }
    }
}
