/*
 * Answers a task query with plain maps. It loads the matching tasks through
 * TaskManagementDataHelper and turns each task, and each of its sub-task entry rows, into ordered
 * field-name maps.
 */
package kd.macc.faf.management.exec.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * 查询执行器：回复任务及其子任务
 */
public class QueryTaskManagementExecutor extends TaskManagementExecutor<QueryTaskParam> {

    @Override
    public Object execute(QueryTaskParam queryTaskParam) {
        // No matching task gives an empty list.
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject taskDy : TaskManagementDataHelper.loadDysByParam(queryTaskParam)) {
            Map<String, Object> task = values(taskDy, "id", "requestid", "model_id", "org_id", "period_id", "tasktype", "taskexectype",
                    "status", "subtaskcount", "creator", "businesskey", "businessinfo");
            // Sub-task rows are nested under subTasks in entry order, each keyed by seq, name,
            // status, comment and job id.
            task.put("subTasks", taskDy.getDynamicObjectCollection("entryentity").stream()
                    .map(subTaskDy -> values(subTaskDy, "seq", "subtaskname", "subtaskstatus", "subtaskcomment", "jobid"))
                    .collect(Collectors.toList()));
            tasks.add(task);
        }
        return tasks;
    }

    private static Map<String, Object> values(DynamicObject dy, String... fields) {
        // LinkedHashMap keeps the keys in the order passed in.
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            values.put(field, dy.get(field));
        }
        return values;
    }
}
