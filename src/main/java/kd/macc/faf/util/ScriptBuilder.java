/*
 * Turns a filter condition into a formula script for a given entity type through CRCondition. The
 * script is returned as both the value and the description.
 */
package kd.macc.faf.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;

/**
 * 过滤条件转为脚本表达式
 */
public class ScriptBuilder {

    private final MainEntityType entityType;

    private final FilterCondition filterCondition;

    public ScriptBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public ValueAndDesc buildScript() {
        CRCondition condition = new CRCondition();
        condition.setFilterCondition(filterCondition);
        // Unlike CalculateCondition, which passes null, this passes the entity type to
        // buildFullFormula.
        String script = condition.buildFullFormula(entityType);
        // The description is the same text as the script; no separate readable form is built.
        return new ValueAndDesc(script, script);
    }

    /**
     * 脚本及其描述
     */
    public static class ValueAndDesc {

        private final String value;

        private final String desc;

        public ValueAndDesc(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }
}
