/*
 * Supported aggregation modes; eq compares names ignoring case, so "sum" and "Sum" both match SUM.
 */
package kd.macc.faf.fas.enums;

/**
 * 指标聚合方式
 */
public enum FAFIndexAggregateEnum {
    SUM,
    COUNT,
    AVERAGE,
    MAX,
    MIN;

    /**
     * 聚合方式名称相同（不区分大小写）
     */
    public boolean eq(String aggregate) {
        return name().equalsIgnoreCase(aggregate);
    }
}
