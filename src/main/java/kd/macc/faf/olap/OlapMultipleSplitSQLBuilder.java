/*
 * Iterates a large multidimensional query as several smaller ones. The members of one dimension
 * are cut into consecutive chunks of the given size. Each chunk becomes a copy of the whole query
 * restricted to those members.
 */
package kd.macc.faf.olap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 拆分为多次的多维数据查询：维度（组织）的成员每 size 个一次
 */
public class OlapMultipleSplitSQLBuilder implements Iterator<OlapSQLBuilder> {

    private final OlapSQLBuilder whole;

    private final String dimension;

    private final List<String> members;

    private final int size;

    private int pos;

    public OlapMultipleSplitSQLBuilder(OlapSQLBuilder whole, String dimension, int size) {
        this.whole = whole;
        this.dimension = dimension;
        this.size = size;
        // The dimension must have a member filter in whole, because new ArrayList(null) throws
        // NullPointerException.
        this.members = new ArrayList<>(whole.getMembers(dimension));
    }

    @Override
    public boolean hasNext() {
        return pos < members.size();
    }

    @Override
    public OlapSQLBuilder next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Five members with a size of 2 give the ranges [0,2), [2,4) and [4,5). The chunk is
        // copied because subList is only a view of members.
        List<String> chunk = members.subList(pos, Math.min(pos + size, members.size()));
        pos += size;
        return whole.where(dimension, new ArrayList<>(chunk));
    }
}
