// Stand-in for the host platform's data-set map function: one row in, its values out.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private RowMeta sourceRowMeta;

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
