// Stand-in for the host platform's services: one request to the task management service,
// "task <register|query|update|batch-update> <json>". register and update go through the module's client
// (TaskInstServiceHelper), query and batch-update straight to their processors; prints the answer and the tasks.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.Runner;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.factory.TaskManagementProcessorFactory;

public class TaskJob implements Runner.Job {
    @Override
    @SuppressWarnings("unchecked")
    public void run(Map<String, String> args, List<String> words) {
        String operation = words.get(0);
        String json = words.size() > 1 ? words.get(1) : null;
        GenericServiceResult<String> result;
        if ("register".equals(operation) || "update".equals(operation)) {
            TaskInstParams params = new TaskInstParams();
            params.putAll(SerializationUtils.fromJsonString(json, Map.class));
            result = "register".equals(operation) ? TaskInstServiceHelper.register(params) : TaskInstServiceHelper.update(params);
        } else {
            TaskManagementProcessor<?> processor = TaskManagementProcessorFactory.get(TaskOptTypeEnum.valueOf(operation.toUpperCase().replace('-', '_')));
            result = processor.execute(json);
        }
        System.out.println("success=" + result.getSuccess() + " code=" + result.getCode() + " message=" + result.getMessage());
        System.out.println("data=" + result.getData());
        Runner.print("tasks", "select t.fid, t.frequestid, m.fnumber model, o.fnumber org, p.fnumber period, t.fstatus, t.fsubtaskcount"
            + " from t_faf_taskinst t left join t_pa_analysismodel m on m.fid = t.fmodel left join t_org_org o on o.fid = t.forg"
            + " left join t_bd_period p on p.fid = t.fperiod order by t.fid");
        Runner.print("sub-tasks", "select fparentid, fseq, fsubtaskname, fsubtaskstatus, fsubtaskcomment, fjobid"
            + " from t_faf_taskinst_entryentity order by fparentid, fseq");
    }
}
