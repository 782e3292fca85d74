// Stand-in for the host platform's reference (basedata) field: the column holds the referenced id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    public String getBaseEntityId() {
        return getArgument();
    }

    @Override
    public String getRefEntity() {
        return getBaseEntityId();
    }
}
