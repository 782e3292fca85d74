/*
 * Wraps a saved check report record and exposes its organisation, period, creator, result and the
 * rule it was run for; the rule is loaded on first use and kept.
 */
package kd.macc.faf.bservice.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;

/**
 * 数据校验报告（faf_datacheckreport）：一个组织、期间执行一个校验规则的结果
 */
public class DataCheckReport extends BusinessDynamic {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "faf_datacheckreport";

    private DataCheckRule checkRule;

    public DataCheckReport(DynamicObject dynamic) {
        super(dynamic);
    }

    public Long getOrgId() {
        return getDynamic().getLong("checkorg_id");
    }

    public Long getPeriodId() {
        return getDynamic().getLong("checkperiod_id");
    }

    public Long getCreatorId() {
        // Checked for null first, so a missing creator gives null rather than whatever getLong
        // returns for no value.
        Object creator = getDynamic().get("creator_id");
        return creator == null ? null : getDynamic().getLong("creator_id");
    }

    public DataCheckRule getCheckRule() {
        // Loaded once per report object; loading also builds the rule's model and its conditions.
        if (checkRule == null) {
            checkRule = BusinessDynamicFactory.createDataCheckRule(getDynamic().getLong("checkrule_id"));
        }
        return checkRule;
    }

    public DataCheckResultEnum getCheckResult() {
        // Gives null when the stored code matches no result.
        return DataCheckResultEnum.getEnumByCode(getDynamic().getString("checkresult"));
    }

    @Override
    public String toString() {
        // Gives organisation name/period name/rule number.
        return String.format("%s/%s/%s", getDynamic().getString("checkorg.name"), getDynamic().getString("checkperiod.name"),
            getDynamic().getString("checkrule.number"));
    }
}
