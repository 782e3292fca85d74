// Stand-in for the host platform's customized output: opened, given each row, then closed when the job runs.
package kd.bos.algo;

public interface CustomizedOutput extends Output {
    RowMeta getRowMeta();

    boolean isSingleParallel();

    void open();

    void write(Object[] row);

    void close();
}
