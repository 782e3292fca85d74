// Stand-in for the host platform's DecimalProp.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
