// Stand-in for the host platform's item-class field: an id whose entity is named by another field (the
// argument).
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {
    public String getTypePropName() {
        return getArgument();
    }

    /** The referenced entity is not known from the field alone: the referenced object holds just its id. */
    @Override
    public String getRefEntity() {
        return "";
    }
}
