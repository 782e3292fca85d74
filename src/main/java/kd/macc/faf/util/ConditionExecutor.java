package kd.macc.faf.util;

import java.util.Map;

import kd.bos.formula.FormulaEngine;

/**
 * 按条件取数
 */
public final class ConditionExecutor {

    private ConditionExecutor() {
    }

    /**
     * 行满足条件时返回取数表达式的值，否则为 null
     * @param ctx 数据源属性及其值
     */
    public static Object exeMeasureCondition(Map<String, Object> ctx, CalculateCondition condition) {
        String filter = condition.getFilterFormula();
        if (filter != null && !Boolean.TRUE.equals(FormulaEngine.execExcelFormula(filter, ctx))) {
            return null;
        }
        return condition.getMeasure() == null ? null : FormulaEngine.execExcelFormula(condition.getMeasure(), ctx);
    }
}
