/*
 * Lists the four sub-task status codes and resolves a code back to its constant.
 */
package kd.macc.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 子任务状态（任务的状态由其子任务得出，取值相同）
 */
public enum SubTaskStatusEnum {
    TODO("TODO"),
    PROCESSING("PROCESSING"),
    SUCCEED("SUCCEED"),
    FAILED("FAILED");

    private final String code;

    SubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取状态，编码不存在时抛出可读的异常
     */
    public static SubTaskStatusEnum getEnumByCode(String code) {
        for (SubTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        // No match, including a null code, ends here; the message shows the bad code, e.g. "null".
        throw new KDBizException(String.format(ResManager.loadKDString("子任务状态%s不存在，可选值为TODO、PROCESSING、SUCCEED、FAILED。",
                "SubTaskStatusEnum_0", "macc-faf-business"), code));
    }
}
