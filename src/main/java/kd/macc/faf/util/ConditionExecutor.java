/*
 * Evaluates a CalculateCondition against one row's values. When a filter formula exists it must
 * evaluate to Boolean TRUE; only then is the measure expression evaluated, with the same property
 * map.
 */
package kd.macc.faf.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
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
        // Any result other than Boolean TRUE, null or the text true included, counts as not met
        // and gives null.
        if (filter != null && !Boolean.TRUE.equals(FormulaEngine.execExcelFormula(filter, ctx))) {
            return null;
        }
        return condition.getMeasure() == null ? null : FormulaEngine.execExcelFormula(condition.getMeasure(), ctx);
    }

    /**
     * 按行中条件、取数表达式所用属性的值取数
     */
    public static Object exeMeasureCondition(RowX row, CalculateCondition condition, RowMeta rowMeta) {
        Map<String, Object> ctx = new HashMap<>();
        for (String property : condition.parseProperty()) {
            int index = rowMeta.getFieldIndex(property, false);
            // A property absent from the row meta is put with a null value instead of being
            // skipped, so the formula still finds the name.
            ctx.put(property, index < 0 ? null : row.get(index));
        }
        return exeMeasureCondition(ctx, condition);
    }
}
