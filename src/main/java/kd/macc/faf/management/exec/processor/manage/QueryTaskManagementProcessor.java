/*
 * Accepts a task query only when it names something to search by; the search itself is done by the
 * executor the factory returns for the query operation.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务单据请求（查询处理类）
 */
public class QueryTaskManagementProcessor extends TaskManagementProcessor<QueryTaskParam> {

    public QueryTaskManagementProcessor() {
        super(TaskOptTypeEnum.QUERY);
    }

    /**
     * 须有任务id、请求id或分析模型之一
     */
    @Override
    ParamCheckResult checkParam(QueryTaskParam queryTaskParam) {
        // Statuses or organisation periods alone do not count, and a request id of 0 passes
        // because only null is rejected.
        if (CollectionUtils.isEmpty(queryTaskParam.getTaskIds()) && queryTaskParam.getRequestId() == null
                && StringUtils.isBlank(queryTaskParam.getAnaModelId())) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务id、请求id、分析模型至少指定一项。",
                    "QueryTaskManagementProcessor_0", "macc-faf-business"));
        }
        return ParamCheckResult.of(true, "");
    }
}
