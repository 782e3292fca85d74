/*
 * Reads and creates period-control records in pa_accperiodlock for an analysis model.
 * checkPeriodOrgList looks for any closed record among the chosen organisations and periods.
 * batchCreateCtrlRecord adds open records for the combinations that do not have one yet.
 */
package kd.macc.faf.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分析模型的期间控制（pa_accperiodlock）：每个组织、期间一条记录，关闭的期间不允许取数
 */
public final class PeriodServiceHelper {

    private static final String ENTITY = "pa_accperiodlock";

    private static final String OPEN = "1";

    private static final String CLOSED = "2";

    private PeriodServiceHelper() {
    }

    /**
     * 所选组织、期间均未关闭
     * @param checkAll 未使用
     */
    public static boolean checkPeriodOrgList(Long modelId, List<Long> orgIds, List<Long> periodIds, boolean checkAll) {
        // A combination with no record counts as open, because only records with status 2 are
        // searched for.
        QFilter filter = new QFilter("analysismodelid", "=", modelId).and("org", "in", orgIds).and("period", "in", periodIds)
            .and("periodstatus", "=", CLOSED);
        return !QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /**
     * 为没有期间控制记录的组织、期间创建记录（打开）
     */
    public static void batchCreateCtrlRecord(Long systemId, Long modelId, List<Long> orgIds, List<Long> periodIds, String periodSource) {
        Set<String> existing = new HashSet<>();
        QFilter filter = new QFilter("analysismodelid", "=", modelId).and("org", "in", orgIds).and("period", "in", periodIds);
        for (DynamicObject record : QueryServiceHelper.query(ENTITY, "org, period", filter.toArray())) {
            // Each pair is keyed as "org/period", for example "1/10", which is the same text the
            // loop below builds from the Long ids.
            existing.add(record.getLong("org") + "/" + record.getLong("period"));
        }
        List<DynamicObject> records = new java.util.ArrayList<>();
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                // add returns false both for a stored pair and for a repeat in the input lists.
                // For example, orgs [1, 2], period [10] and an existing 1/10 create only 2/10.
                if (existing.add(orgId + "/" + periodId)) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    record.set("analysismodelid", modelId);
                    record.set("analysissystem", systemId);
                    record.set("org", orgId);
                    record.set("period", periodId);
                    record.set("periodsource", periodSource);
                    record.set("periodstatus", OPEN);
                    records.add(record);
                }
            }
        }
        // All the new records are saved in one call.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
