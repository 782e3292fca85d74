/*
 * Finds the check rules an organisation may run within a model.
 */
package kd.macc.faf.bservice.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.EnableStatusEnum;

/**
 * 数据校验业务查询
 */
public final class DataCheckBusinessHelper {

    private DataCheckBusinessHelper() {
    }

    /**
     * 组织在模型下可运行的校验规则：启用、适用该组织，且运行方式包含所给方式（未给时不限）
     * @return 可修改的规则ID集合
     */
    public static Set<Long> queryCheckRuleList(Long modelId, Long orgId, String runMode) {
        Set<Long> ruleIds = new HashSet<>();
        // A rule must belong to the model, be enabled, and list the organisation in one of its
        // organisation entry rows.
        QFilter filter = new QFilter("model", "=", modelId).and("enable", "=", EnableStatusEnum.enable.getCodeString()).and("orgentry.org", "=", orgId);
        for (DynamicObject rule : QueryServiceHelper.query(DataCheckRule.ENTITY, "id, runmode", filter.toArray())) {
            // runmode holds a comma-separated list of codes. Wrapping both sides in commas matches
            // whole codes only: "1,2" matches "2", but "12" does not match "1". A blank runMode
            // accepts every rule. A rule that matches through several entry rows appears once,
            // because the result is a set.
            if (StringUtils.isBlank(runMode) || ("," + rule.getString("runmode") + ",").contains("," + runMode + ",")) {
                ruleIds.add(rule.getLong("id"));
            }
        }
        return ruleIds;
    }
}
