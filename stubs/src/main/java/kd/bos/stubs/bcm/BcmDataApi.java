// Stand-in for the consolidation system (BCM): its data API, answering from the cells of table bcm_cell (one
// column per dimension, named by the dimension's number in lower case, and the amount).
package kd.bos.stubs.bcm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public final class BcmDataApi {
    private BcmDataApi() {
    }

    /** Members of a dimension taken with a member scope ("10": only the members themselves). */
    public record Filter(String dimension, String scope, Collection<String> members) {
    }

    /**
     * The model's cells at the fixed members that pass every filtered dimension (filters of one dimension add up),
     * as rows of the given dimensions' members followed by the amount.
     */
    public static List<Object[]> query(String model, Map<String, String> fixed, List<Filter> filters, List<String> dimensions) {
        return query(model, fixed, filters, dimensions, List.of("amount"));
    }

    /** The same, followed by the given value columns (measures; the cells hold "amount"). */
    public static List<Object[]> query(String model, Map<String, String> fixed, List<Filter> filters, List<String> dimensions,
        List<String> values) {
        List<QFilter> where = new ArrayList<>();
        where.add(new QFilter("model.number", "=", model));
        fixed.forEach((dimension, member) -> where.add(new QFilter(field(dimension), "=", member)));
        Map<String, QFilter> byDimension = new LinkedHashMap<>();
        for (Filter filter : filters) {
            if (!"10".equals(filter.scope())) {
                throw new KDBizException("BCM stand-in: member scope " + filter.scope() + " of dimension " + filter.dimension()
                    + " needs a member hierarchy, which the stand-in does not hold; only scope 10 (the member itself) is answered.");
            }
            byDimension.merge(filter.dimension(), new QFilter(field(filter.dimension()), "in", filter.members()), QFilter::or);
        }
        where.addAll(byDimension.values());
        String fields = Stream.concat(dimensions.stream(), values.stream()).map(BcmDataApi::field).collect(Collectors.joining(","));
        return OrmStore.query("bcm_cell", fields, where.toArray(new QFilter[0]), null, 0).rows;
    }

    private static String field(String dimension) {
        return dimension.toLowerCase(Locale.ROOT);
    }
}
