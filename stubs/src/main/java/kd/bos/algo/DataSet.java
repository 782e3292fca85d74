// Stand-in for the host platform's data set: rows held in memory, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows mapped by the function, in its result layout; reads this data set. */
    public DataSet map(MapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(rowMeta);
        }
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        forEach(row -> out.add(function.map(row)));
        return new DataSet(resultMeta, out);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return AbstractRow.of(rowMeta, rows.next());
    }

    @Override
    public void close() {
    }
}
