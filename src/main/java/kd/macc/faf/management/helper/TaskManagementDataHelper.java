/*
 * Reads and saves task-instance records together with their sub-task entries. loadDysByParam turns
 * a query parameter into ORM filters and loads the header fields plus the listed entry fields.
 * saveTask recomputes each task's status from its sub-task rows before saving all the tasks in one
 * call, so the stored status follows the entries rather than any value the caller set.
 */
package kd.macc.faf.management.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.SubTaskStatusEnum;

/**
 * 取数任务数据读写
 */
public class TaskManagementDataHelper {

    /**
     * 取数任务实体，子任务在分录 entryentity（行号即子任务索引）
     */
    public static final String TASK_ENTITY = "faf_taskinst";

    /**
     * These are the fields loaded with each task; loadDysByParam does not load a field that is not
     * listed here.
     */
    private static final String TASK_FIELDS = "id,requestid,model,org,period,tasktype,taskexectype,status,subtaskcount,creator,businesskey,businessinfo,"
            + "entryentity.seq,entryentity.subtaskname,entryentity.subtaskstatus,entryentity.subtaskcomment,entryentity.jobid";

    /**
     * 按查询参数加载任务（含子任务）；没有任何条件时不加载
     */
    public static DynamicObject[] loadDysByParam(QueryTaskParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getTaskIds())) {
            filters.add(new QFilter("id", "in", param.getTaskIds()));
        }
        if (param.getRequestId() != null) {
            filters.add(new QFilter("requestid", "=", param.getRequestId()));
        }
        if (StringUtils.isNotBlank(param.getAnaModelId())) {
            // Long.valueOf throws NumberFormatException when the model id is not a decimal number.
            filters.add(new QFilter("model", "=", Long.valueOf(param.getAnaModelId())));
        }
        if (!CollectionUtils.isEmpty(param.getTaskStatuses())) {
            filters.add(new QFilter("status", "in", param.getTaskStatuses()));
        }
        if (!CollectionUtils.isEmpty(param.getOrgPeriodIds())) {
            QFilter orgPeriodFilter = null;
            for (OrgPeriodCombBO orgPeriod : param.getOrgPeriodIds()) {
                // Each pair matches org and period together, and the pairs are joined with or. For
                // example, (10, 201) and (11, 202) match org 10 with period 201, or org 11 with
                // period 202.
                QFilter filter = new QFilter("org", "=", orgPeriod.getOrgId()).and("period", "=", orgPeriod.getPeriodId());
                orgPeriodFilter = orgPeriodFilter == null ? filter : orgPeriodFilter.or(filter);
            }
            filters.add(orgPeriodFilter);
        }
        // When no condition is given, nothing is loaded instead of every task.
        if (filters.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(TASK_ENTITY, TASK_FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 由子任务得出任务状态后保存任务
     */
    public static void saveTask(DynamicObject[] taskDys) {
        for (DynamicObject taskDy : taskDys) {
            taskDy.set("status", getTaskStatus(taskDy).getCode());
        }
        SaveServiceHelper.save(taskDys);
    }

    /**
     * 有子任务失败即失败；子任务全部成功即成功（总数取登记的总数与最大索引之大者）；有子任务开始即执行中；否则待执行
     */
    private static SubTaskStatusEnum getTaskStatus(DynamicObject taskDy) {
        int subTaskCount = taskDy.getInt("subtaskcount");
        int succeed = 0;
        boolean started = false;
        for (DynamicObject subTask : taskDy.getDynamicObjectCollection("entryentity")) {
            SubTaskStatusEnum status = SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus"));
            if (status == SubTaskStatusEnum.FAILED) {
                // A failed sub-task decides the status at once, before the remaining rows are
                // counted.
                return status;
            }
            // A row whose seq is beyond the registered count raises the total. For example, a
            // count of 0 with rows 1 and 2 both succeeded gives a total of 2 and the status
            // SUCCEED.
            subTaskCount = Math.max(subTaskCount, subTask.getInt("seq"));
            succeed += status == SubTaskStatusEnum.SUCCEED ? 1 : 0;
            started |= status != SubTaskStatusEnum.TODO;
        }
        if (subTaskCount > 0 && succeed >= subTaskCount) {
            return SubTaskStatusEnum.SUCCEED;
        }
        return started ? SubTaskStatusEnum.PROCESSING : SubTaskStatusEnum.TODO;
    }
}
