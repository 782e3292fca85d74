// Stand-in for the host platform's DateTimeProp.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
