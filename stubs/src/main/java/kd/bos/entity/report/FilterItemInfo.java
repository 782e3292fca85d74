// Stand-in for the host platform's report filter item: the value of one filter field.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final Object value;

    public FilterItemInfo(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
