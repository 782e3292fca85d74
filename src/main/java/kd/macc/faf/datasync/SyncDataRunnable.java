package kd.macc.faf.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.mservice.SubTask;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskExecTypeEnum;

/**
 * Before run, callers must set the callback and the schemas, plus either org and period or the
 * DTO. The subtask helpers read dataExtDTO in both modes.
 */
public class SyncDataRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    /**
     * 默认并发级别
     */
    private static final int MAX_THREAD = 7;
    //获取缓存
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * 并发控制信号量
     */
    private final Semaphore semaphore;

    /**
     * Key for this run in task-instance updates and in the distributed cache, where onFailMessage
     * stores the final error text.
     */
    final private Long requestId;

    /**
     * 分析模型动态对象
     */
    final private DataSyncModel model;

    /**
     * 同步任务
     */
    final private Queue<SubTask> syncTaskQueue = new ConcurrentLinkedQueue<>();

    /**
     * 汇总任务
     */
    private SubTask summaryTask;

    /**
     * 同步数据任务是否有失败
     */
    private volatile boolean haveFailSyncTask;

    /**
     * Holds whichever lock lock() created: the model/org/period lock or the model-wide lock. It is
     * closed when the summary finishes, when the summary is skipped, or on any failure.
     */
    private DLock dLock;

    /**
     * When org and period are both non-null, every DTO and parameter builder below scopes the run
     * to this one org and period.
     */
    private Long org;

    private Long period;

    /**
     * Required: getCallBack throws when this is unset.
     */
    private SyncDataCallBack callBack;

    /**
     * Becomes true once any schema produces a committed job. If it is still false after the loop,
     * the summary step is reported as succeeded with a no-data comment instead of running.
     */
    private boolean haveSyncDataJob = false;
    /**
     * Number of subtasks sent with every task-instance update: schemas plus one summary, or 1 when
     * locking fails. A non-zero value also makes a second registerTask call return at once.
     */
    private int taskCount = 0;
    private DynamicObject[] schemaDynamics;

    private DataExtractingDTO dataExtDTO;


    /**
     * The semaphore is fair and starts with MAX_THREAD permits. Each submitted job holds one
     * permit until its callback releases it.
     */
    public SyncDataRunnable(DataSyncModel model, Long requestId) {
        this.semaphore = new Semaphore(MAX_THREAD, true);
        this.model = model;
        this.requestId = requestId;
    }

    public void setSchemaDynamics(DynamicObject[] schemaDynamics) {
        this.schemaDynamics = schemaDynamics;
    }

    /**
     * Numbers schema subtasks from 1 to n and the summary n+1. For example, 3 schemas give
     * taskCount 4, schema subtasks 1, 2 and 3, and summary subtask 4. With null schemas nothing is
     * queued and summaryTask stays null.
     */
    public void registerTask() {
        if (taskCount > 0 || this.schemaDynamics == null) {
            return;
        }
        // Set before any push, because pushSubTask sends taskCount as subTaskCount.
        taskCount = this.schemaDynamics.length + 1;
        for (int i = 0; i < this.schemaDynamics.length; i++) {
            DynamicObject schema = this.schemaDynamics[i];
            int subTaskIndex = i + 1;
            String taskname = String.format(ResManager.loadKDString("数据获取-%s", "SyncDataRunnable_0", "macc-faf-business"), schema.getString("name"));
            // Receives "" when registration is off and null when the service call fails; SubTask
            // keeps whichever value it gets.
            String pushResult = pushSubTask(subTaskIndex, taskname);
            SubTask task = new SubTask(subTaskIndex, pushResult);
            task.setData(schema);
            syncTaskQueue.add(task);
        }
        String pushResult = pushSubTask(taskCount, ResManager.loadKDString("汇总计算", "SyncDataRunnable_1", "macc-faf-business"));
        summaryTask = new SubTask(taskCount, pushResult);
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public SyncDataCallBack getCallBack() {
        if (this.callBack == null) {
            throw new KDBizException("call back not is null.");
        }
        return this.callBack;
    }

    public void setCallBack(SyncDataCallBack callBack) {
        this.callBack = callBack;
    }


    /**
     * Takes the lock before registering subtasks. A run that cannot lock therefore reports only a
     * single lock subtask.
     */
    @Override
    public void run() {
        if (!lock()) {
            String comment = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况", "SyncDataRunnable_9", "macc-faf-business");
            // Resetting the count to 1 makes the service see a one-subtask instance holding just
            // the lock failure.
            taskCount = 1;
            String subtaskInfo = pushSubTask(1, ResManager.loadKDString("获取分布式锁", "SyncDataRunnable_11", "macc-faf-business"));
            onFailMessage(new SubTask(1, subtaskInfo), comment, null);
            return;
        }
        // Registers only after locking succeeds, so that a blocked run does not create fetch or
        // summary subtasks.
        registerTask();
        SubTask tempPushSubTask = null;
        try {
            //先清理数据
            deleteModelData();

            // The loop runs on the calling thread; only the committed jobs run asynchronously, and
            // their callbacks arrive on other threads.
            for (SubTask subTask : syncTaskQueue) {
                final DynamicObject schema = (DynamicObject) subTask.getData();
                // Tracked so that the outer catch can mark the subtask being set up as failed. It
                // stays null if deleting the data fails; releaseSubTask ignores null.
                tempPushSubTask = subTask;
                // A new executor per schema, each given the same scoped DTO.
                AlgoXExecutor executor = new AlgoXExecutor(model.getDynamic(), getDataExtractingDTO());
                //调用异步任务
                executor.exec(schema);

                // No commit means no rows matched. The subtask succeeds at once with a no-data
                // comment, the callback is told, and no permit is taken.
                if (!executor.isCommit()) {
                    releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", "macc-faf-business"));
                    getCallBack().syncFinished((DynamicObject) subTask.getData(), this.org, this.period);
                    continue;
                }

                final JobSession jobSession = executor.getSession();

                haveSyncDataJob = true;
                //获取许可，限制同时执行的取数任务数
                semaphore.acquire();

                // Checked after the permit is granted. Once any job's onFailed has set the flag,
                // no further jobs are submitted and the summary is never reached; that failure was
                // already reported from onFailed.
                if (haveFailSyncTask) {
                    return;
                }
                // The job id returned by asyncCommit is recorded on the subtask as PROCESSING. The
                // job is allowed up to one day.
                commitSubTask(subTask, jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {

                    @Override
                    public void onFinished() {
                        // The permit is released in finally, so a throwing status update or
                        // callback cannot leave the final acquire waiting forever.
                        try {
                            releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "");
                            getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
                        } finally {
                            //任务执行完释放
                            semaphore.release();
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        try {
                            // The flag is volatile so that the submitting thread sees a failure
                            // raised on a callback thread.
                            haveFailSyncTask = true;
                            onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败", "SyncDataRunnable_3", "macc-faf-business"), e);
                        } finally {
                            //失败时同样释放许可
                            semaphore.release();
                        }
                    }
                }));
            }
            //等所有的任务都执行完去执行汇总任务
            semaphore.acquire(MAX_THREAD);
        } catch (Exception e) {
            // Covers failures in deleting data, building executors or being interrupted while
            // waiting. Each is reported against the subtask being handled at that moment.
            onFailMessage(tempPushSubTask, ResManager.loadKDString("创建取数任务失败", "SyncDataRunnable_4", "macc-faf-business"), e);
            return;
        }
        try {
            // Reached only after all fetch jobs have ended or been skipped.
            exeSummary();
        } catch (Exception e) {
            onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", "macc-faf-business"), e);
        }
    }


    /**
     * 执行汇总
     */
    private void exeSummary() {
        // A fetch failure was already reported by its callback; only the lock still needs
        // releasing.
        if (haveFailSyncTask) {
            unlock();
            return;
        }

        // Without any fetch job there is nothing to summarise. The lock is freed and the summary
        // is reported as done.
        if (!haveSyncDataJob) {
            unlock();
            releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", "macc-faf-business"));
            getCallBack().sumFinished(this.org, this.period);
            return;
        }
        AlgoXSummaryExecutor executor = new AlgoXSummaryExecutor(this.model.getDynamic(), getDataSyncParams());
        final JobSession jobSession = executor.exec();
        // A null session is treated as a failure to create the summary job.
        if (jobSession == null) {
            onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", "macc-faf-business"), null);
            return;
        }
        commitSubTask(summaryTask, jobSession.asyncCommit(1, TimeUnit.DAYS,
                new AlgoXCallBack() {
                    @Override
                    public void onFinished() {
                        // Unlocks before the checks and the callback, so the model is free again
                        // even if either of them is slow.
                        unlock();
                        releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, "");
                        // Runs before sumFinished. executeCheck catches its own errors, so the
                        // callback still fires.
                        executeCheck();
                        getCallBack().sumFinished(org, period);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        onFailMessage(summaryTask, ResManager.loadKDString("执行汇总任务失败", "SyncDataRunnable_8", "macc-faf-business"), e);
                    }
                }));
    }


    /**
     * 删除模型源数据
     */
    private void deleteModelData() {
        // Runs up to three DB statements built by the DTO for this scope. Each one may be null and
        // is then skipped. They run on the calling thread before any job starts.
        FAFDataSyncDTO dto = getFAFDataSyncDTO();
        FAFExecuteDB executeDB = dto.getRollbackExcuteDBs();
        FAFExecuteDB collectExecuteDBs = dto.getRollbackCollectExecuteDBs();
        if (executeDB != null) {
            DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
        }
        if (collectExecuteDBs != null) {
            DB.execute(collectExecuteDBs.getDbRoute(), collectExecuteDBs.getSql(), collectExecuteDBs.getParams());
        }
        FAFExecuteDB dataAdjustUpdateDBs = dto.getDataAdjustResetExecuteDBs();
        if (dataAdjustUpdateDBs != null) {
            DB.execute(dataAdjustUpdateDBs.getDbRoute(), dataAdjustUpdateDBs.getSql(), dataAdjustUpdateDBs.getParams());
        }
    }

    /**
     * A run for one org and period (period time type) uses that org and period; a run by date takes its
     * scope from dataExtDTO.
     */
    private FAFDataSyncDTO getFAFDataSyncDTO() {
        if (this.org != null && this.period != null) {
            return new FAFDataSyncDTO(this.model.getDynamic(), null, new Object[]{this.org}, new Object[]{this.period}, TimeTypeEnum.PERIOD.getCode(), null, null);
        }
        return new FAFDataSyncDTO(this.model.getDynamic(), null, this.dataExtDTO.getOrgIds(), this.dataExtDTO.getPeriodIds(), this.dataExtDTO.getTimeType(), this.dataExtDTO.getStartDate(), this.dataExtDTO.getEndDate());
    }

    /**
     * In org/period mode, builds a DTO for that single org and period, using the entity name of
     * the model's period field and the model's org and period numbers. Otherwise it returns the
     * DTO that was set.
     */
    private DataExtractingDTO getDataExtractingDTO() {
        if (this.org != null && this.period != null) {
            return new DataExtractingDTO(Collections.singleton(this.org), TimeTypeEnum.PERIOD.getCode(), null, null, this.model.getPeriodField().getDataEntityType().getName(), Collections.singleton(this.period), this.model.getOrgNumber(), this.model.getPeriodNumber());
        }
        return this.dataExtDTO;
    }

    public void setDataExtractingDTO(DataExtractingDTO dataExtDTO) {
        this.dataExtDTO = dataExtDTO;
    }

    /**
     * Mirrors getDataExtractingDTO for the summary job. Period mode fills only the org and period
     * sets; DTO mode copies the time type, both id sets and the date range.
     */
    private DataSyncParams getDataSyncParams() {
        DataSyncParams params = new DataSyncParams();
        if (this.org != null && this.period != null) {
            params.getOrgIdSet().add(this.org);
            params.getPeriodIdSet().add(this.period);
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        } else {
            params.setTimeType(this.dataExtDTO.getTimeType());
            params.setOrgIdSet(this.dataExtDTO.getOrgIdSet());
            params.setPeriodIdSet(this.dataExtDTO.getPeriodIdSet());
            params.setStartDate(this.dataExtDTO.getStartDate());
            params.setEndDate(this.dataExtDTO.getEndDate());
        }
        return params;
    }

    /**
     * Read from dataExtDTO even when org and period are set.
     */
    private boolean isRegisterTask() {
        return this.dataExtDTO.isRegisterTask();
    }


    /**
     * Uses two lock kinds: one per model, org and period, and one model-wide. Each waits up to
     * 1000 ms for its own lock, then checks that the other kind is not held. For example, an
     * org/period run that starts while a model-wide run is active gets its own lock, sees the
     * model-wide lock, unlocks and returns false.
     */
    private boolean lock() {
        if (this.org != null && this.period != null) { // 判断MOP锁
            String mopLockKey = DLockHelper.getMOPLockKey((Long) this.model.getPkValue(), this.org, this.period);
            this.dLock = DLock.create(mopLockKey);
            if (this.dLock.tryLock(1000L)) { // 锁定成功查看M锁
                if (!DLockHelper.existsMLock(this.model.getEntitynumber_d())) { // 查看一下是否有M锁
                    return true;
                } else {
                    this.dLock.unlock();
                    logger.info("faf-sync-data: runnable lock fail, model number:{},org:{},peirod:{}", new Object[]{this.model.getNumber(), this.org, this.period});
                }
            }
        } else { // 判断M锁
            String lockKey = DLockHelper.getMLockKey(this.model.getEntitynumber_d());
            this.dLock = DLock.create(lockKey);
            if (this.dLock.tryLock(1000L)) {  // 锁定成功查看MOP锁
                if (!DLockHelper.existsMOPLock((Long) this.model.getPkValue())) { // 查看一下是否有MOP锁
                    return true;
                } else {
                    this.dLock.unlock();
                    logger.info("faf-sync-data: runnable lock fail, model number: {}", this.model.getNumber());
                }
            }
        }
        return false;
    }

    /**
     * Reached from several paths (summary finish, skipped summary, every failure), so it checks
     * only that a lock object exists.
     */
    private void unlock() {
        if (this.dLock != null) {
            this.dLock.close();
        }
    }

    /**
     * 任务失败消息处理
     *
     * @param message 错误explain
     */
    private void onFailMessage(SubTask subTask, String message, Exception e) {
        // Unlocks first, so that other runs of this model can start even if status reporting
        // throws afterwards.
        unlock();
        StringBuilder sb = new StringBuilder(message);
        if (e != null) {
            logger.error("faf-sync-data: onFailMessage", e);

            // The cause's message takes priority over the wrapper's when a cause exists.
            String errMessage = e.getMessage();
            if (e.getCause() != null) {
                errMessage = e.getCause().getMessage();
            }
            if (errMessage != null && errMessage.contains("temp_file_limit")) {
                errMessage = ResManager.loadKDString("获取的数据量超出磁盘空间，请修改取数条件重新取数或联系系统管理员", "SyncDataRunnable_10", "macc-faf-business");//临时文件超过空间限制
            }
            // When the cause is a KDException, its message replaces any disk-space text chosen
            // just above.
            if (e.getCause() instanceof KDException) {   // 如果是Kdexception的解析，取原始的kdexception信息
                errMessage = e.getCause().getMessage();
            }
            // For example, message "执行取数任务失败" with cause text "X" gives "执行取数任务失败：X。". Without an
            // exception it is just the message followed by "。".
            sb.append("：").append(errMessage);
        }
        sb.append("。");
        String collectMessage = sb.toString();
        releaseSubTask(subTask, SubTaskStatusEnum.FAILED, collectMessage);
        // Writes the text to the cache under requestId before telling the callback.
        FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.requestId, collectMessage);
        getCallBack().onFail(this.org, this.period, collectMessage);
    }


    /**
     * @param subTaskIndex
     * @param subtaskname
     * @return 任务调度id
     */
    private String pushSubTask(int subTaskIndex, String subtaskname) {
        // Returns "" when registration is off and the service's data on success. A failed result
        // or an exception returns null after logging; it never throws.
        if (!isRegisterTask()) {
            return "";
        }
        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);
            // Only the push carries the execution type; commit and release send the same ids
            // without it.
            params.put("taskExecType", this.dataExtDTO.getTaskExecType());

            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTaskIndex);
            map.put("subTaskName", subtaskname);
            map.put("subTaskStatus", SubTaskStatusEnum.TODO.getCode());
            List<Map<String, Object>> mapList = Collections.singletonList(map);
            params.put("subTaskInfos", mapList);

            GenericServiceResult<String> result = TaskInstServiceHelper.update(params);
            if (result.getSuccess()) {
                return result.getData();
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:pushSubTask fail: {} ", result.getMessage());
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:pushSubTask Exception:", ex);
        }
        return null;
    }

    /**
     * 更新子任务信息：
     * 1.调度任务id
     * 2.子任务已提交
     *
     * @param subTask 子任务信息
     */
    private void commitSubTask(SubTask subTask, String jobId) {
        // Marks the subtask PROCESSING with its scheduler job id. Failures are logged only and do
        // not stop the run.
        if (!isRegisterTask()) {
            return;
        }
        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);
            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTask.getIndex());
            map.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());
            map.put("jobId", jobId);
            params.put("subTaskInfos", Collections.singletonList(map));
            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask fail:{}", result.getMessage());
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask success: {}", result.getData());
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:commitSubTask Exception:", ex);
        }
    }

    /**
     * 更新子任务信息：任务结束
     *
     * @param subTask        子任务信息
     * @param subTaskStatus  任务状态
     * @param subTaskComment 任务状态描述
     */
    private void releaseSubTask(SubTask subTask, SubTaskStatusEnum subTaskStatus, String subTaskComment) {
        // Does nothing when registration is off or the subtask is null (for example, a failure
        // before the first schema). The service errors are logged, not thrown.
        if (!isRegisterTask()) {
            return;
        }
        try {
            if (subTask == null) {
                return;
            }
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);
            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTask.getIndex());
            map.put("subTaskStatus", subTaskStatus.getCode());
            map.put("subTaskComment", subTaskComment);
            params.put("subTaskInfos", Collections.singletonList(map));
            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask fail: {}", result.getMessage());
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask success: {}", result.getData());
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:releaseSubTask Exception:", ex);
        }
    }


    /**
     * 执行规则及报告
     */
    public void executeCheck() {
        // Runs only for registered tasks. A non-success code or an exception is logged and
        // swallowed.
        try {
            if (isRegisterTask()) {
                DataCheckRuleExecParams params = getDataCheckRuleExecParams();
                DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
                ErrorCode exec = executor.execute();
                if (!"success".equals(exec.getCode())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("executeCheck fail: {}", exec.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("executeCheck:", ex);
        }
    }

    private DataCheckRuleExecParams getDataCheckRuleExecParams() {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setBatchNo(this.dataExtDTO.getBatchNo());
        params.setModelPkvalue((Long) this.model.getPkValue());
        // Both lists hold the single org and period fields as they stand.
        params.setOrgList(Collections.singletonList(this.org));
        params.setPeriodList(Collections.singletonList(this.period));
        params.setRunmode(DataCheckRunModeEnum.AUTO_END_SYNC_DATA.getCode());
        // Messages are sent only when the execution type is manual.
        params.setSendMessage(TaskExecTypeEnum.MANUAL.getCode().equals(this.dataExtDTO.getTaskExecType()));
        return params;
    }
}
