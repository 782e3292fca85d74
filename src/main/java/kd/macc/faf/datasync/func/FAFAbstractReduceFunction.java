/*
 * Base for grouping functions that build result rows in the layout newRowMeta. Subclasses write
 * values by field name and draw a fresh global id for each new detail row.
 */
package kd.macc.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * 取数分组函数基类：结果行结构 newRowMeta，按字段名写值
 */
public abstract class FAFAbstractReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The subclass has to assign this before it uses setRowXValue, because field positions are
     * looked up in it.
     */
    protected RowMeta newRowMeta;

    protected void setRowXValue(RowX rowX, String field, Object value) {
        FAFDataSyncUtil.setRowXValue(rowX, field, value, newRowMeta);
    }

    /**
     * 新的明细行ID
     */
    protected Long getId() {
        // Each call draws a new id from the database's global sequence, so call it once per row
        // and keep the value.
        return DB.genGlobalLongId();
    }
}
