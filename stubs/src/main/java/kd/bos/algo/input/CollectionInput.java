// Stand-in for the host platform's collection input: a layout and rows given in memory.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> read() {
        List<Object[]> copies = new ArrayList<>();
        rows.forEach(row -> copies.add(row.clone()));
        return copies;
    }
}
