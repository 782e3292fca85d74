// Stand-in for the host platform's item-class type field: names one of several entities (the argument,
// comma separated).
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.List;

public class ItemClassTypeProp extends FieldProp {
    public List<String> getBaseEntityIds() {
        return Arrays.asList(getArgument().split(","));
    }
}
