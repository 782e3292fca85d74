/*
 * Base of data source definitions wrapping a pa_datasourceconfig record. The number, type and book
 * type are read from that record. Subclasses give the entity to fetch from, and may supply
 * filters.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 数据源（pa_datasourceconfig）
 */
public abstract class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Log logger = LogFactory.getLog(DataSource.class);

    private final DynamicObject dynamic;

    protected DataSource(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.getEnum(dynamic.getString("datasource_type"));
    }

    /**
     * 账簿类型（总账余额取数）
     */
    public Long getBookTypeId() {
        // Read from booktype_id on the wrapped record.
        return dynamic.getLong("booktype_id");
    }

    /**
     * 数据源实体
     */
    public abstract String getEntityNumber();

    /**
     * 数据源的过滤条件（可修改的列表）
     */
    public List<QFilter> getQFilters() {
        // The base gives a new empty list on each call, so callers may add filters without
        // changing the data source.
        return new ArrayList<>();
    }
}
