package kd.macc.faf.management.exec.executor;

import kd.macc.faf.management.bo.param.request.TaskParam;

/**
 * 取数任务执行器（工厂缓存单例，须无状态）
 */
public abstract class TaskManagementExecutor<P extends TaskParam> {

    /**
     * 执行请求，返回值为回复的数据（非字符串时转为 JSON）
     */
    public abstract Object execute(P param);
}
