// Stand-in for the host platform's data-set field: a name and a type.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Field copy() {
        return new Field(name, dataType);
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
