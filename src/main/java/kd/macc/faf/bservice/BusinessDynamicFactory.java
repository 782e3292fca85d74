/*
 * Static entry points that build business wrappers. Models and check rules are loaded through
 * BusinessDynamicObjectFactory from a given key or object, while a report wraps an already loaded
 * record as it is.
 */
package kd.macc.faf.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.check.DataCheckReport;
import kd.macc.faf.bservice.check.DataCheckRule;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 业务对象工厂
 */
public final class BusinessDynamicFactory {

    private BusinessDynamicFactory() {
    }

    public static DataSyncModel createDataSyncModel(Object model) {
        return BusinessDynamicObjectFactory.createDataSyncModel(model);
    }

    public static DataCheckRule createDataCheckRule(Object rule) {
        // Loads the record as the check-rule entity; building the rule then also loads its model
        // and all its conditions.
        return new DataCheckRule(BusinessDynamicObjectFactory.loadDynamicObject(rule, DataCheckRule.ENTITY));
    }

    public static DataCheckReport createDataCheckReport(DynamicObject report) {
        return new DataCheckReport(report);
    }
}
