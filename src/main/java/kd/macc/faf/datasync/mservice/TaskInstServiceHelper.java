/*
 * Sends task-management requests in-process. Each public method picks the processor for its
 * operation type from TaskManagementProcessorFactory, serializes the parameter map to a JSON
 * string and returns the processor's result unchanged.
 */
package kd.macc.faf.datasync.mservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.factory.TaskManagementProcessorFactory;

/**
 * 任务管理服务客户端：请求参数转为 JSON 交给任务管理处理器
 */
public class TaskInstServiceHelper {

    /**
     * 登记任务，回复任务id（JSON 数组）；已有未完成的任务且未强制时回复 TO_CONFIRM
     */
    public static GenericServiceResult<String> register(TaskInstParams params) {
        return call(TaskOptTypeEnum.REGISTER, params);
    }

    /**
     * 新建或更新一个任务的子任务
     */
    public static GenericServiceResult<String> update(TaskInstParams params) {
        return call(TaskOptTypeEnum.UPDATE, params);
    }

    /**
     * Because params is a HashMap, each of its keys becomes a top-level JSON property.
     */
    private static GenericServiceResult<String> call(TaskOptTypeEnum taskOptTypeEnum, TaskInstParams params) {
        TaskManagementProcessor<?> processor = TaskManagementProcessorFactory.get(taskOptTypeEnum);
        return processor.execute(SerializationUtils.toJsonString(params));
    }
}
