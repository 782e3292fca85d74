/*
 * Parses a measure condition JSON once into a FilterCondition and a measure expression and hands
 * them to the row evaluator. getFilterFormula turns the filter rows into a formula. parseProperty
 * lists every field that this formula and the expression read, so a caller can fetch only those
 * values from a row.
 */
package kd.macc.faf.util;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 度量取数条件：{"filter":过滤条件,"measure":取数表达式}。<br/>
 * 满足过滤条件的行按取数表达式取数，表达式与条件中的字段均为数据源属性（如 entries.debitlocal）。
 */
public class CalculateCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matches either a single-quoted literal or a name that may contain dots. Literals are matched
     * as whole units so that words inside quotes are not taken as field names.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*");

    private static final String SUB_ENTRY_FLEX = "entryentity.subentryentity.flexfield";

    private final String entityNumber;

    private final FilterCondition filter;

    private final String measure;

    public CalculateCondition(String entityNumber, String condition) {
        this.entityNumber = entityNumber;
        JSONObject json = JSONObject.parseObject(condition);
        JSONObject filterJson = json.getJSONObject("filter");
        // Without a filter key the condition has no filter rows, so getFilterFormula returns null
        // and every row passes.
        this.filter = filterJson == null ? new FilterCondition()
            : SerializationUtils.fromJsonString(filterJson.toJSONString(), FilterCondition.class);
        this.measure = json.getString("measure");
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 过滤条件公式，无条件时为 null
     */
    public String getFilterFormula() {
        // An empty condition yields null instead of a formula, and ConditionExecutor reads null as
        // no filter.
        if (filter.getFilterRow().isEmpty()) {
            return null;
        }
        CRCondition crCondition = new CRCondition();
        crCondition.setFilterCondition(filter);
        return crCondition.buildFullFormula(null);
    }

    public String getMeasure() {
        return measure;
    }

    /**
     * 条件及取数表达式用到的数据源属性
     */
    public Set<String> parseProperty() {
        Set<String> properties = new LinkedHashSet<>();
        for (SimpleFilterRow row : filter.getFilterRow()) {
            properties.add(row.getFieldName());
        }
        if (measure != null) {
            Matcher matcher = IDENTIFIER.matcher(measure);
            while (matcher.find()) {
                // For the measure entries.debitlocal * 'x' only entries.debitlocal is added and
                // the quoted literal is skipped. Any unquoted identifier is added, function names
                // such as IF included.
                if (!matcher.group().startsWith("'")) {
                    properties.add(matcher.group());
                }
            }
        }
        return properties;
    }

    /**
     * 条件中限定的业务凭证子分录弹性域
     */
    public Set<String> getSubEntryFlexFieldValue() {
        Set<String> values = new LinkedHashSet<>();
        for (SimpleFilterRow row : filter.getFilterRow()) {
            // Rows on other fields, or with a null value, are ignored. Values are kept as text, in
            // filter order, without duplicates.
            if (SUB_ENTRY_FLEX.equals(row.getFieldName()) && row.getValue() != null) {
                values.add(String.valueOf(row.getValue()));
            }
        }
        return values;
    }
}
