/*
 * Handles one task-management request from start to finish. The operation type given by the
 * subclass picks both the parameter parser and the executor from their factories. The subclass
 * checks and pre-processes the parsed parameter, and the executor then runs under a lock on the
 * class. Every outcome, parse errors and unexpected exceptions included, becomes a
 * GenericServiceResult with a result code, and on success it also carries the reply data as a
 * string.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.exception.TaskInitException;
import kd.macc.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.faf.management.factory.TaskManagementExecutorFactory;
import kd.macc.faf.management.factory.TaskParamFactory;

/**
 * 取数任务请求处理器：读参数、校验、预处理，交执行器执行，回复服务结果
 */
public abstract class TaskManagementProcessor<P extends TaskParam> {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessor.class);

    /**
     * The same key goes to TaskParamFactory and to TaskManagementExecutorFactory, so the parser
     * and the executor always belong to the same operation.
     */
    private final TaskOptTypeEnum taskOptTypeEnum;

    protected TaskManagementProcessor(TaskOptTypeEnum taskOptTypeEnum) {
        this.taskOptTypeEnum = taskOptTypeEnum;
    }

    /**
     * 处理一次请求：参数不合法回复 CLIENT_ERROR（校验信息），执行失败回复执行异常的编码或 SERVER_ERROR，成功回复执行器的数据
     */
    public GenericServiceResult<String> execute(String jsonData) {
        P param;
        try {
            param = TaskParamFactory.get(taskOptTypeEnum, jsonData);
        } catch (TaskInitException ex) {
            // A request that cannot be parsed counts as a client error and never reaches the check
            // or the executor.
            return result(TaskResultCodeEnum.CLIENT_ERROR, ex.getMessage(), null);
        }
        try {
            ParamCheckResult checkResult = checkParam(param);
            if (!checkResult.isSuccess()) {
                return result(TaskResultCodeEnum.CLIENT_ERROR, checkResult.getMessage(), null);
            }
            beforeExecute(new BeforeWrapperParam<>(param));
            TaskManagementExecutor<P> executor = TaskManagementExecutorFactory.get(taskOptTypeEnum);
            Object data;
            // 任务的读取、修改、保存逐个执行，并发的子任务更新不会相互覆盖
            synchronized (TaskManagementProcessor.class) {
                // The lock is on the class object, which every subclass shares, so only one
                // executor of any type runs at a time in this JVM. Checking and pre-processing run
                // outside the lock.
                data = executor.execute(param);
            }
            // A String reply is passed through unchanged and null stays null; anything else, for
            // example a list of task rows, is serialised to JSON.
            return result(TaskResultCodeEnum.SUCCESS, "", data == null || data instanceof String ? (String) data : SerializationUtils.toJsonString(data));
        } catch (TaskExecuteException ex) {
            return result(ex.getResultCode(), ex.getMessage(), null);
        } catch (Exception ex) {
            // This catch comes after TaskExecuteException so that exception keeps its own result
            // code. Any other failure is logged with the operation code and reported as
            // SERVER_ERROR.
            logger.error(String.format("[TaskManagementProcessor] %s 执行失败", taskOptTypeEnum.getCode()), ex);
            return result(TaskResultCodeEnum.SERVER_ERROR, ex.getMessage(), null);
        }
    }

    private static GenericServiceResult<String> result(TaskResultCodeEnum code, String message, String data) {
        return new GenericServiceResult<>(code == TaskResultCodeEnum.SUCCESS, code.getCode(), message, data);
    }

    /**
     * 校验请求参数
     */
    abstract ParamCheckResult checkParam(P param);

    /**
     * 执行前预处理参数
     */
    protected void beforeExecute(BeforeWrapperParam<P> beforeWrapperParam) {
    }

    /**
     * 执行后是否分发任务；任务由取数执行器自行启动，本模块的请求都不分发
     */
    protected boolean isTriggerDistribute(P param) {
        return false;
    }
}
