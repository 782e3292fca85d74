// Stand-in for the host platform's import form: after detail rows are imported, sums them into the summary table
// under the model's lock (scene=IMPORT_DATA|SYNC_DATA, modelId=, orgs=, periods=) through FAFSummaryDataHelper,
// waits until the cache key FAF|<taskId> holds its end value, and prints the summary and detail rows.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.runner.Runner;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.FAFSummaryDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class SummaryJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        DynamicObject model = SummarySyncJob.model(args);
        String lockKey = DLockHelper.getMLockKey(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")));
        DLock lock = DLock.create(lockKey);
        System.out.println("lock taken: " + lock.tryLock(1000));
        String taskId = String.valueOf(DB.genGlobalLongId());
        new FAFSummaryDataHelper(taskId, FAFSummarySceneEnum.valueOf(args.getOrDefault("scene", "IMPORT_DATA"))).summary(new FAFSummaryDataDTO(model,
            Runner.ids(args.get("orgs")).toArray(), Runner.ids(args.get("periods")).toArray(), TimeTypeEnum.PERIOD.getCode(), null, null, true), lock);
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        String value = cache.get("FAF|" + taskId);
        for (int i = 0; i < 600 && value == null; i++) {
            Thread.sleep(100);
            value = cache.get("FAF|" + taskId);
        }
        System.out.println("FAF|" + taskId + " = " + value);
        System.out.println("lock released: " + !DLock.getAllLockInfo().containsKey(lockKey));
        SummarySyncJob.print(model);
    }
}
