// Stand-in for the host platform's filter row, in the plain JSON shape of this stand-in:
// {"fieldName":"entries.account.number","compareType":"=","value":"1001","logic":"and"}; compareType is one of
// = != > >= < <= in "not in" like; value is a list for in and not in; logic joins the row to those before it.
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
    private String fieldName;
    private String compareType = "=";
    private Object value;
    private String logic = "and";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
