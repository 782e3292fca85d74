/*
 * Joins a left row with a looked-up right row into one row: every left field first, then the link
 * fields of a FAFJoinLinkInfo, renamed through getLinkFieldName. The result layout is fixed once
 * in the constructor. join then copies values purely by position, so the right rows must start
 * with the right join field followed by the link fields in the same order as getLinkFields.
 */
package kd.macc.faf.algox;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 关联函数：结果为左表字段加右表带出字段（“左表字段_关联字段”），未关联上的为 null。<br/>
 * 右表的字段顺序为 {@link FAFJoinLinkInfo#getSelectFields()}。
 */
public class FAFJoinLinkFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    private final int leftCount;

    private final int linkCount;

    public FAFJoinLinkFunction(RowMeta leftRowMeta, FAFJoinLinkInfo link) {
        this.leftCount = leftRowMeta.getFieldCount();
        this.linkCount = link.getLinkFields().size();
        // Keeps the left fields and adds linkCount empty slots at the end, filled in LinkedHashMap
        // insertion order. For example, 3 left fields and 2 link fields give 5 fields, with the
        // link fields at 3 and 4.
        Field[] fields = Arrays.copyOf(leftRowMeta.getFields(), leftCount + linkCount);
        int i = leftCount;
        for (Map.Entry<String, DataType> linkField : link.getLinkFields().entrySet()) {
            fields[i++] = new Field(link.getLinkFieldName(linkField.getKey()), linkField.getValue());
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX join(RowX left, RowX right) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; left != null && i < leftCount; i++) {
            result.set(i, left.get(i));
        }
        // Right column 0 holds the join key, which getSelectFields puts first, so link values
        // start at right index 1. When a side is null its columns stay null.
        for (int i = 0; right != null && i < linkCount; i++) {
            result.set(leftCount + i, right.get(i + 1));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
