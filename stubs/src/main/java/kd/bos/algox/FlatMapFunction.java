// Stand-in for the host platform's AlgoX flat-map function: one row in, any number out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
