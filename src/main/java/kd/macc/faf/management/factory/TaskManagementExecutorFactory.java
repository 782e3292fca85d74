/*
 * Hands out one shared executor per task operation type, created on first use and cached by the
 * type's code. get rejects a null type, then lets the concurrent map call create only when no
 * executor exists yet for that code. create picks the executor class for QUERY, REGISTER, UPDATE
 * or BATCH_UPDATE and builds it by reflection. Any other type, or a failed construction, becomes a
 * TaskInitException.
 */
package kd.macc.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;
import kd.macc.faf.management.exec.executor.BatchUpdateTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.QueryTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.RegisterTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.faf.management.exec.executor.UpdateTaskManagementExecutor;

/**
 * 取数任务执行处理器工厂
 */
public class TaskManagementExecutorFactory {

    private static final Log logger = LogFactory.getLog(TaskManagementExecutorFactory.class);

    /**
     * 任务执行处理器
     */
    private static final Map<String, TaskManagementExecutor> taskExecutorMap = new ConcurrentHashMap<>();

    /**
     * 获取对象
     */
    public static <T extends TaskManagementExecutor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementExecutorFactory] 任务操作类型枚举值不能为空。",
                    "TaskManagementExecutorFactory_0", "macc-faf-business"));
        }
        String key = taskOptTypeEnum.getCode();
        // computeIfAbsent stores at most one instance per code, so every later caller, on any
        // thread, gets the same executor. If create throws, nothing is stored, the exception
        // leaves get, and the next call tries again.
        return (T) taskExecutorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
    }

    /**
     * 创建任务执行器对象
     */
    private static <T extends TaskManagementExecutor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {

        Class clazz;
        // The default branch covers every enum constant not listed here, reporting its code in the
        // message.
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskManagementExecutor.class;
                break;

            case REGISTER:
                clazz = RegisterTaskManagementExecutor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementExecutor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementExecutor.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("[TaskManagementExecutorFactory] 不支持任务操作类型枚举值%s。",
                        "TaskManagementExecutorFactory_1", "macc-faf-business"), taskOptTypeEnum.getCode()));
        }

        try {
            // newInstance needs an accessible no-arg constructor. Any reflective failure is logged
            // with its cause, but the thrown TaskInitException carries only a generic message.
            return (T) clazz.newInstance();
        } catch (Exception ex) {
            logger.error("[TaskManagementExecutorFactory] 初始化任务执行器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementExecutorFactory] 初始化任务执行器对象失败。",
                    "TaskManagementExecutorFactory_2", "macc-faf-business"));
        }
    }
}
