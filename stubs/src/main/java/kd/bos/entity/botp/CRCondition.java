// Stand-in for the host platform's conversion-rule condition: a filter condition as a formula text over its
// field names, which FormulaEngine evaluates (e.g. "amount > 0 and (org = 1 or org = 2)").
package kd.bos.entity.botp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private FilterCondition filterCondition;

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String term;
            String compare = row.getCompareType().trim().toLowerCase();
            if (compare.endsWith("in")) {
                List<String> alternatives = new ArrayList<>();
                for (Object value : values(row.getValue())) {
                    alternatives.add(row.getFieldName() + " = " + literal(value));
                }
                term = alternatives.isEmpty() ? "false" : "(" + String.join(" or ", alternatives) + ")";
                term = compare.startsWith("not") ? "!" + term : term;
            } else {
                term = row.getFieldName() + " " + compare + " " + literal(row.getValue());
            }
            formula.append(formula.length() == 0 ? "" : " " + row.getLogic() + " ").append(term);
        }
        return formula.toString();
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        return value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "\\'") + "'";
    }
}
