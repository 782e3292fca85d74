// Stand-in for the host platform's data-set input: a layout and the rows it reads when a job runs.
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public interface Input extends Serializable {
    RowMeta getRowMeta();

    /** The input's rows, in its layout; read when the job runs. */
    List<Object[]> read();
}
