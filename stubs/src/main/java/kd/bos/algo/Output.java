// Stand-in for the host platform's data-set output.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
}
