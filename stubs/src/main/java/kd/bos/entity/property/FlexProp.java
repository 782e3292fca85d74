// Stand-in for the host platform's flex (assist) field: the argument is the flex type id.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    public long getFlexTypeId() {
        return Long.parseLong(getArgument());
    }
}
