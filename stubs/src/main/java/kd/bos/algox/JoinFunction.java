// Stand-in for the host platform's AlgoX join function: a left and a right row (null where the join found
// none) in, one row out. The right row is in the right data set's layout.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {
    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
