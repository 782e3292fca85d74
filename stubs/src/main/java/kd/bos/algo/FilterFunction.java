// Stand-in for the host platform's data-set filter function.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(Row row);
}
