/*
 * Hands out one shared processor per task operation type, created on first use and cached by the
 * type's code. get rejects a null type and asks the concurrent map for the entry, so create runs
 * only when that code has no processor yet. create chooses the processor class for QUERY,
 * REGISTER, UPDATE or BATCH_UPDATE and instantiates it reflectively. Unsupported types and
 * construction failures surface as TaskInitException.
 */
package kd.macc.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;
import kd.macc.faf.management.exec.processor.manage.BatchUpdateTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.QueryTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.RegisterTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.UpdateTaskManagementProcessor;

/**
 * 取数任务处理器工厂
 */
public class TaskManagementProcessorFactory {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessorFactory.class);

    /**
     * 任务过程处理器
     */
    private static final Map<String, TaskManagementProcessor> taskProcessorMap = new ConcurrentHashMap<>();


    /**
     * 获取对象
     */
    public static <T extends TaskManagementProcessor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {

        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementProcessorFactory] 任务操作类型枚举值不能为空。",
                    "TaskManagementProcessorFactory_0", "macc-faf-business"));
        }

        String key = taskOptTypeEnum.getCode();
        // One processor instance serves all requests of a type, so a processor must not keep
        // per-request state in its fields. If create throws, nothing is cached and a later call
        // retries.
        return (T) taskProcessorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
    }

    /**
     * 创建任务过程处理器对象
     */
    private static <T extends TaskManagementProcessor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {

        Class clazz;
        // Types outside the four listed cases fall to default and are rejected with their code in
        // the message.
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskManagementProcessor.class;
                break;

            case REGISTER:
                clazz = RegisterTaskManagementProcessor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementProcessor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementProcessor.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("[TaskManagementProcessorFactory] 不支持任务操作类型枚举值%s。",
                        "TaskManagementProcessorFactory_1", "macc-faf-business"), taskOptTypeEnum.getCode()));
        }

        try {
            // Requires an accessible no-arg constructor, such as UpdateTaskManagementProcessor's.
            // A failure is logged with its cause, then rethrown with a generic message only.
            return (T) clazz.newInstance();
        } catch (Exception ex) {
            logger.error("[TaskManagementProcessorFactory] 初始化任务过程处理器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementProcessorFactory] 初始化任务过程处理器对象失败。",
                    "TaskManagementProcessorFactory_2", "macc-faf-business"));
        }
    }
}
