// Stand-in for the host platform's query filter: "property operator value", to which and/or join further
// filters in place (each join brackets what came before). toString() gives the filter as SQL text with
// the values written in; the ORM stand-in renders it with parameters and column names.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter given as SQL text over field names. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return toSql(Function.identity(), null);
    }

    /**
     * The filter as SQL. Field names are turned into columns by the resolver; values go to params as "?"
     * (or are written in when params is null).
     */
    public String toSql(Function<String, String> resolver, List<Object> params) {
        String sql = own(resolver, params);
        for (Object[] join : joined) {
            sql = "(" + sql + ") " + join[0] + " (" + ((QFilter) join[1]).toSql(resolver, params) + ")";
        }
        return sql;
    }

    private String own(Function<String, String> resolver, List<Object> params) {
        if ("expr".equals(cp)) {
            Object[] args = (Object[]) value;
            if (params != null) {
                params.addAll(Arrays.asList(args));
            }
            return resolver.apply(property);
        }
        String column = resolver.apply(property);
        if (cp.contains("null")) {
            return column + ("is null".equals(cp) ? " is null" : " is not null");
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> items = items(value);
            if (items.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            StringBuilder list = new StringBuilder();
            for (Object item : items) {
                list.append(list.length() == 0 ? "" : ",").append(literal(item, params));
            }
            return column + " " + cp + " (" + list + ")";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " is null" : " is not null");
        }
        return column + " " + cp + " " + literal(value, params);
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }

    private static String literal(Object value, List<Object> params) {
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        if (params != null) {
            params.add(value);
            return "?";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
