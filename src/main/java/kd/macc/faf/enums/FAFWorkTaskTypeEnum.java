package kd.macc.faf.enums;

/**
 * 数据表任务类型
 */
public enum FAFWorkTaskTypeEnum {
    /**
     * 创建数据表
     */
    Create_Table_Task,
    /**
     * 删除数据表
     */
    Drop_Table_Task
}
