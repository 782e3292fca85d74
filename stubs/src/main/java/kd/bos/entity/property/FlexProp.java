// Stand-in for the host platform's flex (assist) field: the argument is "<flex type id>:<value entity>"; the
// column holds the id (hg) of a row of the value entity, whose columns hold the flex values.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    public long getFlexTypeId() {
        return Long.parseLong(getArgument().split(":")[0]);
    }

    public String getFlexEntityNumber() {
        return getArgument().split(":")[1];
    }
}
