// Stand-in for the host platform's data-set row layout. Field names are matched without case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("field " + name + " not in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public DataType[] getDataTypes() {
        return Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new);
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
