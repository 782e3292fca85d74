// Stand-in for the host platform's AlgoX row collector.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
