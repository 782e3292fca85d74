package kd.macc.faf.olap;

import java.util.Iterator;

/**
 * 拆分为多次的多维数据查询
 */
public class OlapMultipleSplitSQLBuilder implements Iterator<OlapSQLBuilder> {

    @Override
    public boolean hasNext() {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }

    @Override
    public OlapSQLBuilder next() {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }
}
