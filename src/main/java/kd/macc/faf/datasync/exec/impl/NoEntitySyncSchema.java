package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;

/**
 * 非实体数据源（多维数据）的取数方案
 */
public abstract class NoEntitySyncSchema<D extends DataSource> extends DataSyncSchema<D> {

    private static final long serialVersionUID = 1L;

    protected NoEntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * 模型维度成员对应的来源维度成员，每个成员一个“来源维度编码 -> 成员”的映射；维度没有映射时为 null
     */
    protected List<Map<String, Object>> mappingParams(String modelDimNumber, Set<Long> memberIds) {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }
}
