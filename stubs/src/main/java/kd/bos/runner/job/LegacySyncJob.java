// Stand-in for the host platform's data-fetch form (caller-locked path): takes the model's lock, syncs a model
// for orgs and periods (modelId=, orgs=, periods=) through FAFDataSyncHelper.syncData, waits until the cache key
// FAF|<taskId> holds its end value, and prints the rows and whether the lock was released.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.FAFDataSyncHelper;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;

public class LegacySyncJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get("modelId")), "pa_analysismodel");
        DataSyncModel syncModel = new DataSyncModel(model);
        DataExtractingDTO dto = new DataExtractingDTO(Runner.ids(args.get("orgs")), TimeTypeEnum.PERIOD.getCode(), null, null,
            syncModel.getPeriodField().getString("dimensionsource_id"), Runner.ids(args.get("periods")), syncModel.getOrgNumber(),
            syncModel.getPeriodNumber());
        String lockKey = DLockHelper.getMLockKey(syncModel.getEntitynumber_d());
        DLock lock = DLock.create(lockKey);
        System.out.println("lock taken: " + lock.tryLock(1000));
        Long taskId = DB.genGlobalLongId();
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        boolean submitted = new FAFDataSyncHelper(taskId, cache, lock).syncData(model, dto);
        System.out.println("jobs submitted: " + submitted);
        String value = cache.get("FAF|" + taskId);
        for (int i = 0; submitted && i < 600 && (value == null || !(value.equals("summarySuccess") || value.startsWith("error:"))); i++) {
            Thread.sleep(100);
            value = cache.get("FAF|" + taskId);
        }
        System.out.println("FAF|" + taskId + " = " + value);
        System.out.println("lock released: " + !DLock.getAllLockInfo().containsKey(lockKey));
        StringBuilder columns = new StringBuilder("fid");
        syncModel.getAllDimensionFields().forEach(field -> columns.append(", f").append(field));
        syncModel.getAllMeasures().forEach(field -> columns.append(", f").append(field));
        String order = " order by forg, fperiod, fid";
        Runner.print("detail rows", "select " + columns + ", fsourceformid, fsummaryid, foperationstatus from t_" + syncModel.getEntitynumber_d() + order);
        Runner.print("summary rows", "select " + columns + " from t_" + syncModel.getEntitynumber() + order);
    }
}
