// Stand-in for the host platform's TextProp.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
