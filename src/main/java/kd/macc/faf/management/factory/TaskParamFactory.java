/*
 * Turns an operation type and optional JSON text into the matching request parameter object.
 * Unlike the executor and processor factories, nothing is cached, and every call returns a new
 * object. get only rejects a null type before delegating to create. create selects the parameter
 * class, then either instantiates it empty or deserializes the JSON into it.
 */
package kd.macc.faf.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;

/**
 * 取数任务请求参数工厂
 */
public class TaskParamFactory {

    private static final Log logger = LogFactory.getLog(TaskParamFactory.class);

    public static <T extends TaskParam> T get(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 任务操作类型枚举值不能为空。",
                    "TaskParamFactory_0", "macc-faf-business"));
        }

        // Each request gets its own parameter object, since these objects carry per-request data.
        return create(taskOptTypeEnum, jsonData);
    }

    private static <T extends TaskParam> T create(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {

        Class clazz;
        // Unknown types fall to default and are reported as not existing, with their code.
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskParam.class;
                break;

            case REGISTER:
                clazz = RegisterTaskParam.class;
                break;

            case UPDATE:
                clazz = UpdateTaskParam.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskParam.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("[TaskParamFactory] 任务操作类型枚举值%s不存在。",
                        "TaskParamFactory_1", "macc-faf-business"), taskOptTypeEnum.getCode()));
        }

        try {

            T taskParam;
            // Null, empty or whitespace-only JSON produces a default instance from the no-arg
            // constructor. Any other text is parsed by SerializationUtils into the chosen class.
            if (StringUtils.isBlank(jsonData)) {
                taskParam = (T) clazz.newInstance();
            } else {
                taskParam = (T) SerializationUtils.fromJsonString(jsonData, clazz);
            }

            return taskParam;
        } catch (Exception ex) {
            logger.error("[TaskParamFactory] 初始化任务参数对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 初始化任务参数对象失败。",
                    "TaskParamFactory_2", "macc-faf-business"));
        }
    }
}
