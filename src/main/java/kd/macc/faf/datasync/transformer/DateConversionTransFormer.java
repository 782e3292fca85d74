/*
 * Converts a date column of the source rows into a period id for the model's period dimension. The
 * constructor reads the scheme's date field and the model's period dimension number. It loads the
 * begin and end dates of the given periods only when a date field is set. convert then looks each
 * row's date up in that list and writes the matching period id, or null.
 */
package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;

/**
 * 日期转期间：方案指定的数据源日期字段（datetargetfield）按所选期间的起止日期转为期间ID，写入模型的期间维
 */
public class DateConversionTransFormer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When this is null or blank, no periods are loaded.
     */
    private final String targetField;

    private final List<Object[]> periods = new ArrayList<>();

    /**
     * This is the number of the model dimension flagged as period; if several entries are flagged,
     * the last one read wins.
     */
    private String periodField;

    public DateConversionTransFormer(DynamicObject scheme, Set<Long> periodIds) {
        this.targetField = scheme.getString("datetargetfield");
        for (DynamicObject entry : scheme.getDynamicObject("analysismodel").getDynamicObjectCollection("dimension_entry")) {
            if (DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim"))) {
                periodField = entry.getDynamicObject("dimension").getString("number");
            }
        }
        if (targetField != null && !targetField.trim().isEmpty()) {
            for (DynamicObject period : BusinessDataServiceHelper.loadFromCache("bd_period",
                new QFilter("id", "in", periodIds).toArray()).values()) {
                // Each entry holds the period id, its begin date and its end date, in that order.
                periods.add(new Object[] {period.getPkValue(), period.getDate("begindate"), period.getDate("enddate")});
            }
        }
    }

    /**
     * 方案中的数据源日期字段
     */
    public String getTargetField() {
        return targetField;
    }

    /**
     * 按来源行的日期写入结果行的期间
     */
    public void convert(RowX result, RowMeta resultMeta, RowX src, RowMeta srcMeta) {
        Object value = src.get(srcMeta.getFieldIndex(targetField));
        Object periodId = null;
        // Values that are not dates, null included, produce a null period.
        if (value instanceof Date) {
            Date date = (Date) value;
            for (Object[] period : periods) {
                // Both bounds are inclusive, so a date equal to the begin or end date matches. If
                // periods overlap, the last matching entry in the list wins, because the loop does
                // not stop at the first match.
                if (!date.before((Date) period[1]) && !date.after((Date) period[2])) {
                    periodId = period[0];
                }
            }
        }
        result.set(resultMeta.getFieldIndex(periodField), periodId);
    }
}
