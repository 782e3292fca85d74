package kd.macc.faf.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.management.factory.TaskManagementProcessorFactory;

class TaskManagementTest {
    /**
     * Every task in these tests is for this one period.
     */
    private static final long PERIOD = 5201L;

    private static GenericServiceResult<String> register(long requestId, boolean force, long... orgs) {
        List<Map<String, Object>> orgPeriods = new ArrayList<>();
        for (long org : orgs) {
            // One entry per org, all for PERIOD; register refuses the whole list when any pair is
            // held by an unfinished task.
            orgPeriods.add(Map.of("orgId", org, "periodId", PERIOD));
        }
        TaskInstParams params = new TaskInstParams();
        // The model id goes in as the string 5001; force decides whether unfinished tasks on an
        // org and period stop the register.
        params.putAll(Map.of("requestId", requestId, "anaModelId", "5001", "orgPeriodIds", orgPeriods, "force", force,
            "taskType", TaskTypeEnum.SYNC.getCode(), "businessKey", "sync", "creatorId", 1L));
        return TaskInstServiceHelper.register(params);
    }

    /** Sets sub-task index (of count) of the request's task for org; name may be null. */
    private static GenericServiceResult<String> update(Long requestId, long org, int count, int index, String status, String name) {
        // A HashMap copy is needed because Map.of refuses null values and name may be null. A null
        // name leaves the stored name as it was, as the tests show.
        Map<String, Object> info = new HashMap<>(Map.of("subTaskIndex", index, "subTaskStatus", status));
        info.put("subTaskName", name);
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("orgId", org);
        params.put("periodId", PERIOD);
        params.put("subTaskCount", count);
        params.put("subTaskInfos", List.of(info));
        return TaskInstServiceHelper.update(params);
    }

    private static List<String> rows(String sql, Object... params) {
        return DB.queryRows(sql, List.of(params)).stream().map(row -> String.valueOf(row[0])).collect(Collectors.toList());
    }

    private static List<String> statuses(long requestId) {
        // Ordered by org, so the list lines up with the orgs in rising order.
        return rows("select fstatus from t_faf_taskinst where frequestid = ? order by forg", requestId);
    }

    private static List<String> subTasks(long requestId, long org) {
        // Each sub-task as seq:name:status in seq order, where seq is the sub-task index.
        return rows("select concat(e.fseq, ':', e.fsubtaskname, ':', e.fsubtaskstatus) from t_faf_taskinst_entryentity e"
            + " join t_faf_taskinst t on t.fid = e.fparentid where t.frequestid = ? and t.forg = ? order by e.fseq", requestId, org);
    }

    @Test
    void registerUpdateBatchUpdateAndQueryThroughTheClient() {
        GenericServiceResult<String> registered = register(5001L, false, 5101L, 5102L);
        assertTrue(registered.getSuccess(), registered.getMessage());
        assertEquals(List.of("TODO", "TODO"), statuses(5001L));

        assertTrue(update(5001L, 5101L, 2, 1, "PROCESSING", "fetch").getSuccess());
        assertEquals(List.of("PROCESSING", "TODO"), statuses(5001L));
        // Succeeding sub-task 1 of 2 leaves the task PROCESSING, and the null name keeps fetch.
        assertTrue(update(5001L, 5101L, 2, 1, "SUCCEED", null).getSuccess());
        assertEquals(List.of("1:fetch:SUCCEED"), subTasks(5001L, 5101L));
        assertEquals(List.of("PROCESSING", "TODO"), statuses(5001L));

        // Without an orgId, the batch update sets sub-task 2 on every task of the request. 5101
        // now has both sub-tasks done and turns SUCCEED; 5102 has one of two and turns PROCESSING.
        GenericServiceResult<String> batch = TaskManagementProcessorFactory.get(TaskOptTypeEnum.BATCH_UPDATE).execute(
            "{\"requestId\":5001,\"subTaskCount\":2,\"subTaskInfos\":[{\"subTaskIndex\":2,\"subTaskName\":\"sum\",\"subTaskStatus\":\"SUCCEED\"}]}");
        assertTrue(batch.getSuccess(), batch.getMessage());
        assertEquals(List.of("SUCCEED", "PROCESSING"), statuses(5001L));
        assertEquals(List.of("2:sum:SUCCEED"), subTasks(5001L, 5102L));

        GenericServiceResult<String> query = TaskManagementProcessorFactory.get(TaskOptTypeEnum.QUERY).execute("{\"requestId\":5001}");
        // The query answers JSON text carrying columns such as org_id and subtaskname.
        assertTrue(query.getData().contains("\"org_id\":5101") && query.getData().contains("\"subtaskname\":\"sum\""), query.getData());
    }

    @Test
    void updateChecksAnswerTheirMessageAndChangeNothing() {
        register(5002L, false, 5103L);
        assertTrue(update(5002L, 5103L, 2, 1, "TODO", "fetch").getSuccess());

        // An unknown status is a client error whose message names it.
        GenericServiceResult<String> badStatus = update(5002L, 5103L, 2, 1, "DONE", null);
        assertFalse(badStatus.getSuccess());
        assertEquals(TaskResultCodeEnum.CLIENT_ERROR.getCode(), badStatus.getCode());
        assertTrue(badStatus.getMessage().contains("DONE"), badStatus.getMessage());
        // Indexes run from 1 to the count, so both 3 of 2 and 0 are refused.
        assertEquals("子任务索引不合法。", update(5002L, 5103L, 2, 3, "SUCCEED", null).getMessage());
        assertEquals("子任务索引不合法。", update(5002L, 5103L, 2, 0, "SUCCEED", null).getMessage());
        // A missing request id is refused with its own message.
        assertEquals("任务请求id不合法。", update(null, 5103L, 2, 1, "SUCCEED", null).getMessage());
        // A request id with no tasks gives a server error instead.
        assertEquals(TaskResultCodeEnum.SERVER_ERROR.getCode(), update(5999L, 5103L, 2, 1, "SUCCEED", null).getCode());

        // None of the refused updates changed the stored sub-task or task.
        assertEquals(List.of("1:fetch:TODO"), subTasks(5002L, 5103L));
        assertEquals(List.of("TODO"), statuses(5002L));
    }

    @Test
    void secondRegisterOverAnUnfinishedTaskAsksToConfirmUnlessForced() {
        assertTrue(register(5003L, false, 5104L).getSuccess());
        update(5003L, 5104L, 1, 1, "SUCCEED", null);
        // Once its only sub-task succeeds, the task of 5003 no longer holds org 5104, so 5004
        // registers it again.
        assertTrue(register(5004L, false, 5104L).getSuccess(), "a finished task does not hold the org and period");

        GenericServiceResult<String> again = register(5005L, false, 5105L, 5104L);
        assertFalse(again.getSuccess());
        assertEquals(TaskResultCodeEnum.TO_CONFIRM, TaskResultCodeEnum.getEnumByCode(again.getCode()));
        assertEquals(List.of(), statuses(5005L));

        // Forced, the same request id registers both orgs.
        assertTrue(register(5005L, true, 5105L, 5104L).getSuccess());
        assertEquals(List.of("TODO", "TODO"), statuses(5005L));
    }

    @Test
    void aCreatedSubTaskRecordsTheRequestsCount() {
        register(5007L, false, 5107L);
        update(5007L, 5107L, 3, 1, "SUCCEED", null);
        assertEquals(List.of("PROCESSING"), statuses(5007L));
        // The count passed with the update, 3, is stored on the task.
        assertEquals(List.of("3"), rows("select fsubtaskcount from t_faf_taskinst where frequestid = ?", 5007L));
    }

    @Test
    void subTasksAreFoundByTheirIndex() {
        register(5006L, false, 5106L);
        // Sub-task 3 is created before sub-task 1, and each is kept under its own index.
        update(5006L, 5106L, 3, 3, "TODO", "sum");
        update(5006L, 5106L, 3, 1, "TODO", "fetch");
        assertEquals(List.of("1:fetch:TODO", "3:sum:TODO"), subTasks(5006L, 5106L));

        update(5006L, 5106L, 3, 3, "PROCESSING", null);
        // With sub-task 1 failed and sub-task 3 still processing, the task reads FAILED.
        update(5006L, 5106L, 3, 1, "FAILED", null);
        assertEquals(List.of("1:fetch:FAILED", "3:sum:PROCESSING"), subTasks(5006L, 5106L));
        assertEquals(List.of("FAILED"), statuses(5006L));
    }
}
