/*
 * Tags every row with one condition id by keeping a serialized LongIdSet in the "_markpass_tag"
 * column. The constructor finds that column and serializes a set holding only the condition id
 * once; map then either merges the id into the row's existing set or writes the prebuilt string
 * into an empty cell. Rows pass through untouched when the column is missing, and the result row
 * meta is the source meta unchanged.
 */
package kd.macc.faf.dataquery.func;

import java.io.IOException;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.LongIdSet;
import kd.bos.framework.gray.LongIdSetFactory;

public class DataDetailMarkPassMapFunction extends MapFunction {

	private static final long serialVersionUID = -2967331791052499516L;
	private final Long conditionId;
    private final Integer markPassIndex;
    private final String idSetSer;

    public DataDetailMarkPassMapFunction(RowMeta rowMeta, Long conditionId) {
        this.sourceRowMeta = rowMeta;
        this.conditionId = conditionId;
        // map treats -1 as meaning the column is absent and skips tagging.
        this.markPassIndex = rowMeta.getFieldIndex("_markpass_tag", false);//标记过滤条件Tag字段
        LongIdSet longIdSet = LongIdSetFactory.createLong();
        longIdSet.add(conditionId);
        try {
            // Built once so that rows with an empty tag reuse one string instead of serializing a
            // new set each time.
            this.idSetSer = LongIdSetFactory.seriablize(longIdSet);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public RowX map(RowX rowX) {
        if (markPassIndex != -1) {
            String markPass = rowX.getString(markPassIndex);
            if (StringUtils.isNotEmpty(markPass)) {
                try {
                    LongIdSet longIdSet = LongIdSetFactory.deSeriablize(markPass);
                    // The set is re-serialized and written back only when the id is new, so a row
                    // already carrying this id keeps its value as it was.
                    if (!longIdSet.exist(conditionId)) {
                        longIdSet.add(conditionId);
                        String idSer = LongIdSetFactory.seriablize(longIdSet);
                        rowX.set(markPassIndex, idSer);
                    }
                } catch (IOException e) {
                    throw new KDBizException(e.getMessage());
                }
            } else {
                // An empty or null tag means no earlier condition passed this row, so the set
                // holding only this id is written.
                rowX.set(markPassIndex, idSetSer);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
