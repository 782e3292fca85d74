// Stand-in for the host platform's report filter: the form's filter items by name, and the filter schemes'
// filters by entity.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }
}
