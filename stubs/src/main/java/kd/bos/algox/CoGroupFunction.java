// Stand-in for the host platform's AlgoX co-group function: the rows of both sides with one key (either side
// may be empty) in, any number out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {
    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
