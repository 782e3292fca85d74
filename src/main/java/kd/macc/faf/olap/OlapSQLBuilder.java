/*
 * Describes one multidimensional query and serves as an AlgoX Input. getRowMeta declares one
 * string column for each dimension, followed by the money column. read sends the cube, the
 * dimensions and the member filters to OlapServer with the single Amount measure. where creates
 * copies that differ only in one dimension's filter, which is how the split queries are made.
 */
package kd.macc.faf.olap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.stubs.olap.OlapServer;

/**
 * 一次多维数据查询：多维模型、取出的维度、各维度的成员过滤；作为 AlgoX 输入读出维度成员编码及金额（_faf_FMoney，最后一列）
 */
public class OlapSQLBuilder implements Input {

    private static final long serialVersionUID = 1L;

    private static final String MEASURE = "Amount";

    private final String cube;

    private final List<String> dimensions;

    private final Map<String, Collection<String>> members;

    public OlapSQLBuilder(String cube, List<String> dimensions, Map<String, ? extends Collection<String>> members) {
        this.cube = cube;
        this.dimensions = dimensions;
        // The map is copied so that where can replace an entry without changing the caller's map;
        // the member collections themselves are shared.
        this.members = new LinkedHashMap<>(members);
    }

    /**
     * 同一查询，维度改取给定成员
     */
    OlapSQLBuilder where(String dimension, Collection<String> dimensionMembers) {
        OlapSQLBuilder builder = new OlapSQLBuilder(cube, dimensions, members);
        builder.members.put(dimension, dimensionMembers);
        return builder;
    }

    public Collection<String> getMembers(String dimension) {
        return members.get(dimension);
    }

    @Override
    public RowMeta getRowMeta() {
        List<Field> fields = new ArrayList<>(dimensions.size() + 1);
        // For example, the dimensions [org, period] give the columns org, period and _faf_FMoney.
        dimensions.forEach(dimension -> fields.add(new Field(dimension, DataType.StringType)));
        fields.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public List<Object[]> read() {
        return OlapServer.query(cube, dimensions, members, List.of(MEASURE));
    }

    @Override
    public String toString() {
        return "select " + dimensions + ", " + MEASURE + " from " + cube + " where " + members;
    }
}
