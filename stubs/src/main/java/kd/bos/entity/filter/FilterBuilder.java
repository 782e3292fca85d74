// Stand-in for the host platform's filter builder: the condition's rows as one QFilter, joined left to right.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignored) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
