/*
 * Gives the first query filter of a data source, as built by the dynamic data source factory.
 */
package kd.macc.faf.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

/**
 * 数据源配置工具
 */
public final class FAFDataSourceConfigHelper {

    private FAFDataSourceConfigHelper() {
    }

    /**
     * 数据源的过滤条件，没有时为 null
     */
    public static QFilter queryOneDataSourceFilterById(long dataSourceId) {
        DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(dataSourceId);
        List<QFilter> filters = dataSource.getQFilters();
        // With several filters only the first is returned; with none the caller gets null.
        return filters.isEmpty() ? null : filters.get(0);
    }
}
