// Stand-in for the host platform's empty input: a layout without rows.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class EmptyInput implements Input {
    private final RowMeta rowMeta;

    public EmptyInput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> read() {
        return new ArrayList<>();
    }
}
