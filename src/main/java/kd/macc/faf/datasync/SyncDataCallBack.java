/*
 * Receives progress for one organization and period: schema fetch done, summarization done, or
 * failure with a message.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个组织、期间取数的回调：一个方案取数完成、汇总完成、失败
 */
public interface SyncDataCallBack {

    default void syncFinished(DynamicObject schema, Long org, Long period) {
    }

    void sumFinished(Long org, Long period);

    void onFail(Long org, Long period, String message);
}
