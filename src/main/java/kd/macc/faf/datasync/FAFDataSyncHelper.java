/*
 * Fetches data for one analysis model. It clears the model's target rows, then turns each enabled
 * sync schema into AlgoX job sessions according to the schema's source type and commits them
 * asynchronously. count tracks jobs still running. Once it reaches threadMax, the submitting
 * thread waits on suspendGetNextTask until a job callback lowers it. Callbacks write the outcome
 * into the distributed cache under "FAF|" plus taskId. When traversal is done and no job remains,
 * they either start the summary or, after a failure, unlock dLock and roll back through
 * deleteModelData.
 */
package kd.macc.faf.datasync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.faf.datasync.task.FAFStandardEntityProcessTask;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;
import kd.macc.faf.summary.FAFSummaryDataHelper;

public class FAFDataSyncHelper {
    private static final Log logger = LogFactory.getLog(FAFDataSyncHelper.class);
    /**
     * True while count is at or above threadMax. The same object also serves as the monitor for
     * wait and notifyAll.
     */
    protected final AtomicBoolean suspendGetNextTask;
    /**
     * Limit on jobs in flight: the commit that raises count to 6 sets the suspend flag, so the
     * next commit waits.
     */
    protected final int threadMax = 6;
    /**
     * Starts true and is set false on any job failure or after a summary completes. This keeps
     * startSummary from starting again after either event.
     */
    protected final AtomicBoolean ifStartSummaryTask;
    /**
     * Released here when the submitter is interrupted, a job fails, or the summary throws.
     * Otherwise it is handed to the summary helper.
     */
    protected DLock dLock;
    /**
     * Set once the schema loop ends. It tells callbacks running on other threads that no further
     * jobs will be submitted.
     */
    protected volatile boolean completeTraversal;
    /**
     * Written by onFailed on callback threads and read by the submitting loop, hence volatile.
     */
    protected volatile boolean haveFailTask;
    protected String errMessage;
    private Long taskId;
    private DistributeCache cache;
    /**
     * Jobs committed but not yet finished or failed. It is incremented before asyncCommit and
     * decremented in both callbacks.
     */
    private AtomicInteger count;

    public FAFDataSyncHelper(Long taskId, DistributeCache cache, DLock dLock) {
        this.taskId = taskId;
        this.cache = cache;
        this.count = new AtomicInteger(0);
        this.dLock = dLock;
        this.suspendGetNextTask = new AtomicBoolean(false);
        this.completeTraversal = false;
        this.ifStartSummaryTask = new AtomicBoolean(true);
        this.haveFailTask = false;
    }

    /**
     * Returns whether any job session was committed. It throws before touching data if the model
     * has not been upgraded to the new version.
     */
    public boolean syncData(DynamicObject model, DataExtractingDTO dataExtDTO) {
        boolean executeJob = false;
        if (!FAFAnalysisModelHelper.isModelNewVersion(model.getLong("id"))) {
            logger.info("this analysisModel not Update");
            throw new KDBizException(ResManager.loadKDString("分析模型需进行升级后再获取数据。", "FAFDataSyncHelper_1", "macc-faf-business"));
        }
        // Only this model's enabled schemas are queried, and only their ids; each full record is
        // loaded inside the loop.
        QFilter qFilter = new QFilter("analysismodel", "=", model.getLong("id"));
        qFilter.and("enable", "=", EnableStatusEnum.enable.getCodeString());
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema", "id", new QFilter[]{qFilter});
        //获取全量的上次数据源，如果一个schema失败，则清理之前所有的数据源的数据
        FAFDataSyncDTO dto = new FAFDataSyncDTO(model, null, dataExtDTO.getOrgIds(), dataExtDTO.getPeriodIds(), dataExtDTO.getTimeType(), dataExtDTO.getStartDate(), dataExtDTO.getEndDate());
        String tips = checkValidateOlapQuery(dataExtDTO, dataSchemeDynColl);
        // Tips for EPM and BCM schemas are stored under a separate "showView" key, and the run
        // continues regardless.
        if (StringUtils.isNotEmpty(tips)) {
            cache.put("FAF|" + taskId +"showView", "showView:"+tips);
        }
        // Clears the rows named by the rollback statements before any job writes new data.
        deleteModelData(dto);
        logger.info("kd.macc.faf.datasync.FAFDataSyncHelper dataSchemaCount :" + dataSchemeDynColl.size());
        JobSession session;
        //根据不同的数据源类型获取数据
        for (DynamicObject schemeObj : dataSchemeDynColl) {
            // A failure reported by a callback stops further schemas from being submitted; jobs
            // already committed keep running.
            if (haveFailTask) {
                break;
            }
            session = null;
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("pa_syncdataschema", new QFilter[]{new QFilter("id", "=", schemeObj.getLong("id"))});
            dto = new FAFDataSyncDTO(model, scheme, dataExtDTO.getOrgIds(), dataExtDTO.getPeriodIds(), dataExtDTO.getTimeType(), dataExtDTO.getStartDate(), dataExtDTO.getEndDate());
            DataSourceTypeEnum entityType = dto.getEntityType();
            boolean syncType = dto.getSyncType();
            // Entity-backed types give one session per schema. BCM without syncType and EPM give
            // one session per split OLAP query. BCM with syncType, GLBALANCE and INV_PERIODBALANCE
            // go through AlgoXExecutor. Any other type is skipped without setting executeJob.
            if (DataSourceTypeEnum.TEMPPORARY == entityType || DataSourceTypeEnum.VOUCHER == entityType || DataSourceTypeEnum.BIZVOUCHER == entityType) {
                DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(scheme);
                session = FAFStandardEntityProcessTask.createSession(entityType, dto, dataSyncSchema);
                executeJob = true;
                commitJobSession(session, model, dataExtDTO, dto);
            } else if ((DataSourceTypeEnum.BCM == entityType && !syncType) || (DataSourceTypeEnum.EPM == entityType)) {
                OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"),
                        dto.getOrgIdSet(), dto.getPeriodIdSet());
                if (extractingDTO != null) {
                    extractingDTO.buildExtractingValues();
                    //取数之前校验取数数据
                    if (!KdOlapServerHelper.checkExtractingOlapData(extractingDTO, dataExtDTO)) {
                        // If the pre-extraction check fails, this schema is skipped with no job,
                        // and the remaining schemas continue.
                        continue;
                    }
                    FAFOlapDataProcessTask olapDataProcessTask = FAFOlapDataProcessTask.getInstance();
                    OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = FAFOlapDataProcessTask.getInstance().validateDimMembersAndGetSQlBuilder(extractingDTO);
                    // The number-to-id map is built once per schema and shared by every split
                    // query below.
                    Map<String, Map<String, Long>> entityNumberTransIdMap = olapDataProcessTask.getEntityNumberTransIdMap(extractingDTO, multipleSplitSQLBuilder);
                    OlapSQLBuilder sqlBuilder;
                    // Each split builder yields its own session. The loop also ends early once a
                    // callback has reported a failure.
                    while (multipleSplitSQLBuilder.hasNext() && !haveFailTask) {
                        sqlBuilder = multipleSplitSQLBuilder.next();
                        session = FAFOlapDataProcessTask.getInstance().execute(extractingDTO, model.getLong("id"), sqlBuilder, entityNumberTransIdMap);
                        executeJob = true;
                        commitJobSession(session, model, dataExtDTO, dto);
                    }
                }

            } else if ((syncType && DataSourceTypeEnum.BCM == entityType) || (DataSourceTypeEnum.GLBALANCE == entityType)
                    || (DataSourceTypeEnum.INV_PERIODBALANCE == entityType)) {
                AlgoXExecutor executor = new AlgoXExecutor(model, dataExtDTO);
                executor.exec(scheme);
                // The executor's sessions are committed only when isCommit() is true; otherwise
                // the schema contributes no job.
                if (executor.isCommit()) {
                    List<JobSession> sessions = executor.getSessions();
                    for (JobSession jobSession : sessions) {
                        if (haveFailTask) {
                            break;
                        }
                        executeJob = true;
                        commitJobSession(jobSession, model, dataExtDTO, dto);
                    }
                }
            }
        }
        // Set after the last commit. From now on, a callback that brings count to 0 performs the
        // final summary or failure report.
        completeTraversal = true;
        if (haveFailTask) {
            deleteModelData(dto);
        } else if (count.get() == 0 && ifStartSummaryTask.get() && executeJob) {
            //直接开启汇总任务
            startSummary(model, dataExtDTO);
        }
        // Nothing was submitted, so the cache gets a success message saying no data met the
        // conditions, with the flag set to false.
        if (!executeJob) {
            FAFDataSyncUtil.updateCacheSuccessMessage(cache, taskId, ResManager.loadKDString("没有满足条件的数据。", "FAFDataSyncHelper_2", "macc-faf-business"), false);
        }
        return executeJob;
    }

    /**
     * A null session is ignored. Otherwise the call blocks while the job limit is reached, then
     * commits with a two-hour timeout and results handled in callbacks.
     */
    public void commitJobSession(JobSession session, DynamicObject model, DataExtractingDTO dataExtDTO, FAFDataSyncDTO dto) {
        if (session != null) {
            if (suspendGetNextTask.get()) {
                //挂起
                synchronized (suspendGetNextTask) {
                    try {
                        // Woken by notifyAll in changeGetNextTaskSuspendStatus when the count
                        // falls below threadMax; the flag is checked again under the monitor, so
                        // a wake sent before the wait is not missed.
                        while (suspendGetNextTask.get()) {
                            suspendGetNextTask.wait();
                        }
                    } catch (InterruptedException e) {
                        dLock.unlock();
                        logger.warn("Interrupted!", e);
                        cache.put("FAF|" + taskId, "error: InterruptedException " + e.getMessage());
                        throw new RuntimeException(e);
                    }
                }
            }
            // Counting before asyncCommit ensures a callback's decrement never runs for a job that
            // was not yet counted. For example, going from 5 to 6 sets the suspend flag at once.
            count.addAndGet(1);
            changeGetNextTaskSuspendStatus(threadMax);
            logger.info("[MACC-FAF] success commitJobSession job count :" + count.get());
            session.asyncCommit(2, TimeUnit.HOURS, new AlgoXCallBack() {
                @Override
                public void onFinished() {
                    // Runs on a callback thread. The decrement may drop count below threadMax and
                    // wake a waiting submitter.
                    count.addAndGet(-1);
                    changeGetNextTaskSuspendStatus(threadMax);
                    logger.info("[MACC-FAF] jobSession onFinished, residue job: " + count.get());
                    // Only the job that finishes last after traversal acts here; earlier ones just
                    // decrement.
                    if (completeTraversal && count.get() == 0) {
                        if (cache != null) {
                            // A true flag means no failure and no completed summary yet, so the
                            // summary starts. Otherwise a recorded failure is reported, the lock
                            // released and the data rolled back.
                            if (ifStartSummaryTask.get()) {
                                try {
                                    startSummary(model,dataExtDTO);

                                } catch (Exception e) {
                                    dLock.unlock();
                                    logger.error("MACC-FAF FAFDataSyncHelper SummaryError", e);
                                    cache.put("FAF|" + taskId, "error: SummaryError" + e.getMessage());
                                }
                            } else if (haveFailTask) {
                                logger.error("MACC-FAF FAFDataSyncHelper haveFail : " + errMessage);
                                dLock.unlock();
                                cache.put("FAF|" + taskId, "error:" + errMessage);
                                deleteModelData(dto);
                            }
                        }
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    count.addAndGet(-1);
                    // Clearing the summary flag first means no later onFinished can start a
                    // summary for this run.
                    ifStartSummaryTask.set(false);
                    haveFailTask = true;
                    changeGetNextTaskSuspendStatus(threadMax);
                    logger.error("pa.algox.dataSync.onFailed", ExceptionUtils.getExceptionStackTraceMessage(e));
                    errMessage = e.getMessage();
                    // When the exception is a wrapper with a cause that has its own cause, the
                    // message of that inner cause is used.
                    if (e.getCause() != null && e.getCause().getCause() != null) {
                        errMessage = e.getCause().getCause().getMessage();
                    }
                    // 临时表空间不足
                    if (errMessage != null && errMessage.contains("temp_file_limit")) {
                        errMessage = ResManager.loadKDString("获取的数据量超出磁盘空间，请修改取数条件重新取数或联系系统管理员。", "FAFDataSyncHelper_0", "macc-faf-business");
                    }
                    // platform exception
                    if (e.getCause() instanceof KDException) {
                        errMessage = e.getCause().getMessage();
                    }
                    // rollback into task cache result.
                    if (cache != null && count.get() == 0) {
                        dLock.unlock();
                        cache.put("FAF|" + taskId, "error:" + errMessage);
                        deleteModelData(dto);
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the field. The suspend flag is derived from count: for example, count
     * 6 with limit 6 suspends, and count 5 resumes.
     */
    protected void changeGetNextTaskSuspendStatus(int threadMax) {
        changeGetNextTaskSuspendStatus(this.count.get() >= threadMax);
    }

    protected void changeGetNextTaskSuspendStatus(boolean suspend) {
        // Nothing happens unless the desired state differs from the current flag. On resume,
        // compareAndSet lets only one thread clear the flag and send notifyAll; on suspend, the
        // flag is simply set.
        if (suspend != this.suspendGetNextTask.get()) {
            if (!suspend && this.suspendGetNextTask.compareAndSet(true, false)) {
                //唤醒
                synchronized (this.suspendGetNextTask) {
                    this.suspendGetNextTask.notifyAll();
                }
            }

            if (suspend) {
                //挂起
                this.suspendGetNextTask.set(true);
            }

        }
    }

    /**
     * Executes up to two rollback statements carried by dto, each with its own route and
     * parameters; a null statement is skipped.
     */
    public void deleteModelData(FAFDataSyncDTO dto) {
        FAFExecuteDB executeDB = dto.getRollbackExcuteDBs();
        FAFExecuteDB collectExecuteDBs = dto.getRollbackCollectExecuteDBs();
        if (executeDB != null) {
            DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
        }
        if (collectExecuteDBs != null) {
            DB.execute(collectExecuteDBs.getDbRoute(), collectExecuteDBs.getSql(), collectExecuteDBs.getParams());
        }
    }

    /**
     * 开启汇总任务
     */
    private void startSummary(DynamicObject model, DataExtractingDTO dataExtDTO) {
        // The lock plus the re-check let the submitting thread and a callback thread race here,
        // while a summary that has completed is not started again. If summary throws, the flag
        // stays true and the exception goes to the caller.
        synchronized (ifStartSummaryTask) {
            if (ifStartSummaryTask.get() ) {
                FAFSummaryDataHelper summaryDataHelper = new FAFSummaryDataHelper(taskId.toString(), FAFSummarySceneEnum.SYNC_DATA);
                summaryDataHelper.summary(model, dataExtDTO, dLock);
                cache.put("FAF|" + taskId, "true");
                ifStartSummaryTask.set(false);
            }
        }
    }

    /**
     * Checks every EPM or BCM schema, including BCM with syncType, which the main loop sends to
     * AlgoXExecutor. Tips are concatenated without a separator, and the method returns null when
     * none were produced.
     */
    private String checkValidateOlapQuery(DataExtractingDTO dataExtDTO, DynamicObjectCollection dataSchemeDynColl) {
        StringBuilder tips = new StringBuilder();
        for (DynamicObject schemeObj : dataSchemeDynColl) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("pa_syncdataschema", new QFilter[]{new QFilter("id", "=", schemeObj.getLong("id"))});
            DataSourceTypeEnum entityType = DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));
            if (DataSourceTypeEnum.EPM == entityType || DataSourceTypeEnum.BCM == entityType) {
                OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"),
                        dataExtDTO.getOrgIdSet(), dataExtDTO.getPeriodIdSet());
                if (extractingDTO != null) {
                    extractingDTO.buildExtractingValues();
                    String unRelationParamTips = KdOlapServerHelper.checkUnRelationParamTips(extractingDTO, dataExtDTO);
                    if (StringUtils.isNotEmpty(unRelationParamTips)) {
                        tips.append(unRelationParamTips);
                    }
                }
            }
        }
        return tips.length() == 0 ? null : tips.toString();
    }

}
