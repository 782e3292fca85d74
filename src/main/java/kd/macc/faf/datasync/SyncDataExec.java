/*
 * Validation runs first, then fetching, and each step reports its outcome as an ErrorCode.
 */
package kd.macc.faf.datasync;

import kd.bos.exception.ErrorCode;

/**
 * 数据获取执行器：先校验，再异步取数
 */
public interface SyncDataExec {

    ErrorCode valid();

    ErrorCode sync();
}
