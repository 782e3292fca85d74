// Stand-in for the host platform's data-fetch form: fetches a model's data for orgs and periods (modelId=, orgs=,
// periods=, [register=true], [force=true], [periodDim=] to name another period dimension) through SyncDataExecutor (valid, then sync), waits until the cache key
// FAF|<requestId> holds its end value, and prints the rows, the tasks and the check reports.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.management.enums.TaskExecTypeEnum;

public class SyncJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        Long modelId = Long.valueOf(args.get("modelId"));
        DataSyncModel model = new DataSyncModel(BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel"));
        DataExtractingDTO dto = new DataExtractingDTO(Runner.ids(args.get("orgs")), TimeTypeEnum.PERIOD.getCode(), null, null,
            model.getPeriodField().getString("dimensionsource_id"), Runner.ids(args.get("periods")),
            model.getOrgNumber(), args.getOrDefault("periodDim", model.getPeriodNumber()));
        dto.setRegisterTask(Boolean.parseBoolean(args.get("register")));
        dto.setForce(Boolean.parseBoolean(args.get("force")));
        dto.setTaskExecType(TaskExecTypeEnum.MANUAL.getCode());
        dto.setBatchNo("SYNC-" + System.currentTimeMillis());
        SyncDataExecutor executor = new SyncDataExecutor(modelId, dto);
        ErrorCode valid = executor.valid();
        System.out.println("valid: " + valid.getCode() + " " + valid.getMessage());
        if (!"success".equals(valid.getCode())) {
            return;
        }
        ErrorCode sync = executor.sync();
        System.out.println("sync: " + sync.getCode() + " " + sync.getMessage());
        if (!"success".equals(sync.getCode())) {
            return;
        }
        String key = "FAF|" + executor.getRequestId();
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        String value = null;
        for (int i = 0; i < 1200 && !isEnd(value); i++) {
            ThreadPools.awaitIdle(100);
            value = cache.get(key);
        }
        ThreadPools.awaitIdle(60000);
        System.out.println(key + " = " + cache.get(key));
        System.out.println("locks held: " + kd.bos.dlock.DLock.getAllLockInfo().keySet());
        String table = "t_" + model.getEntitynumber();
        Runner.print("detail rows", "select fid, forg, fperiod, famount, fsummaryid, foperationstatus from " + table + "_d order by forg, fperiod, fid");
        Runner.print("summary rows", "select fid, forg, fperiod, famount from " + table + " order by forg, fperiod, fid");
        Runner.print("tasks", "select fid, frequestid, forg, fperiod, fstatus from t_faf_taskinst where fmodel = ? order by fid", modelId);
        Runner.print("sub-tasks", "select e.fparentid, e.fseq, e.fsubtaskname, e.fsubtaskstatus, e.fsubtaskcomment from t_faf_taskinst_entryentity e"
            + " join t_faf_taskinst t on t.fid = e.fparentid where t.fmodel = ? order by e.fparentid, e.fseq", modelId);
        Runner.print("check reports", "select fcheckorg, fcheckperiod, fcheckrule, fcheckresult, fbatchno from t_faf_datacheckreport where fmodel = ?"
            + " order by fcheckorg, fcheckperiod", modelId);
    }

    private static boolean isEnd(String value) {
        return value != null && ("summarySuccess".equals(value) || value.startsWith("error:") || value.startsWith("warning:"));
    }
}
