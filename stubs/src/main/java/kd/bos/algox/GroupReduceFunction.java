// Stand-in for the host platform's AlgoX group-reduce function: the rows of one group in, any number out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
