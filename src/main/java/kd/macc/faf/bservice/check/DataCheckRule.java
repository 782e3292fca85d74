/*
 * Wraps a check rule record. Construction loads the rule's model and wraps every condition entry
 * row, so a rule is fully loaded once built. New reports are created from it by copying its model
 * and id along with the organisation, period and batch given.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 数据校验规则（faf_datacheckrule）：所属模型、适用组织、运行方式及校验条件
 */
public class DataCheckRule extends BusinessDynamic {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "faf_datacheckrule";

    private final DataSyncModel model;

    /**
     * Every condition, in entry order, whether checked or not.
     */
    private final List<DataCheckRuleCondition> conditions = new ArrayList<>();

    public DataCheckRule(DynamicObject dynamic) {
        super(dynamic);
        // The model is loaded eagerly from model_id, so constructing a rule always loads its
        // model.
        this.model = BusinessDynamicFactory.createDataSyncModel(dynamic.getLong("model_id"));
        for (DynamicObject condition : dynamic.getDynamicObjectCollection("conditionentry")) {
            conditions.add(new DataCheckRuleCondition(this, condition));
        }
    }

    public DataSyncModel getModel() {
        return model;
    }

    public String getNumber() {
        return getDynamic().getString("number");
    }

    /**
     * 勾选的校验条件
     */
    public List<DataCheckRuleCondition> getCheckedConditions() {
        // Builds a new list on each call and keeps entry order, so callers may change it freely.
        List<DataCheckRuleCondition> checked = new ArrayList<>();
        conditions.stream().filter(DataCheckRuleCondition::isChecked).forEach(checked::add);
        return checked;
    }

    /**
     * 新的数据校验报告（未保存）
     */
    public DynamicObject createReportDynamicObject(String batchNo, Long orgId, Long periodId) {
        // Fills only the model, rule, organisation, period and batch number. Result fields are set
        // later, when the report runs, and the record is not saved here.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(DataCheckReport.ENTITY);
        report.set("model", getDynamic().getLong("model_id"));
        report.set("checkrule", getPkValue());
        report.set("checkorg", orgId);
        report.set("checkperiod", periodId);
        report.set("batchno", batchNo);
        return report;
    }
}
