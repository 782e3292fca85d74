/*
 * Records in pa_modelmark which one-off upgrades have already run for an analysis model.
 * addIfAbsent looks for a row holding the model id and the mark's enum name. It runs the given
 * upgrade only when no such row exists, and it saves a new row only after the upgrade returns
 * true, so a finished upgrade is skipped on later calls.
 */
package kd.macc.faf.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分析模型已完成的升级标记（pa_modelmark）
 */
public class ModelMarks {

    private static final String ENTITY = "pa_modelmark";

    private final Long modelId;

    public ModelMarks(Long modelId) {
        this.modelId = modelId;
    }

    public boolean exists(ModelMarkEnum mark) {
        return QueryServiceHelper.exists(ENTITY,
                new QFilter("model", "=", modelId).and("mark", "=", mark.name()).toArray());
    }

    /**
     * 模型没有该标记时执行升级，升级成功后记录标记
     * @return 模型有该标记
     */
    public boolean addIfAbsent(ModelMarkEnum mark, IModelMarkUpgrade upgrade) {
        if (exists(mark)) {
            return true;
        }
        // A false result saves no record, so the next call with the same mark runs the upgrade
        // again.
        if (!upgrade.upgrade(modelId)) {
            return false;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("model", modelId);
        record.set("mark", mark.name());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return true;
    }
}
