// Stand-in for the host platform's long column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    public LongType() {
        super("Long");
    }
}
