// Stand-in for the host platform's ComboProp.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
