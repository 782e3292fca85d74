// Stand-in for the host platform's AlgoX map function: one row in, one row out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
