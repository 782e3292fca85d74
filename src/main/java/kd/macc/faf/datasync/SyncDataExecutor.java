/*
 * Checks that an analysis model is ready for data extraction, then runs the extraction in the
 * background with at most three jobs at a time. The constructor creates a global request id and
 * collects the model's enabled pa_syncdataschema ids. sync() runs valid(), checks the model task
 * lock, and in period mode checks closed periods, writes control records and can register a task
 * before calling startSync. startSync submits one SyncDataRunnable per org and period pair, or one
 * job for date mode, and each job holds a semaphore permit until its callback releases it. Taking
 * back every permit waits for all jobs, after which a summary for the request id goes into the
 * distributed cache.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.lock.ModelTaskLock;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.system.DimhashMarkUpgrade;
import kd.macc.faf.system.ModelMarkEnum;
import kd.macc.faf.system.ModelMarks;
import kd.macc.faf.util.DataAdjustUtils;

import org.jetbrains.annotations.Nullable;

public class SyncDataExecutor implements SyncDataExec {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    /**
     * Caps how many jobs run at once, and is also the number of permits taken back to wait until
     * every job has finished.
     */
    private static final int MAX_THREAD = 3;

    /**
     * The submitting thread takes one permit before it hands off each job, and that job's callback
     * gives the permit back.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);

    /**
     * Progress, tip and summary messages are written here under keys built from requestId, so
     * callers can read them through getRequestId.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * Created once in the constructor and used for cache keys, task registration and every
     * runnable.
     */
    private final Long requestId;

    private final DataSyncModel model;

    /**
     * Fixed at construction; an empty set makes valid() return fail_01.
     */
    private final Set<Object> schemaIds;

    private final DataExtractingDTO dataExtDTO;

    /**
     * Written from job threads through onFail and read by the coordinating thread only after all
     * permits are back; each failed org appears once, however many of its periods failed.
     */
    private final Set<Long> errorOrgIds = Collections.synchronizedSet(new LinkedHashSet<>(10));

    /**
     * Loaded on first use by getSchemaDynamics, and the same array is then handed to every
     * runnable.
     */
    private DynamicObject[] schemaDynamics;

    /**
     * Runs a database query, so creating this object already reads pa_syncdataschema.
     */
    public SyncDataExecutor(Object model,
                            DataExtractingDTO dataExtractingDTO) {
        this.model = BusinessDynamicObjectFactory.createDataSyncModel(model);
        this.dataExtDTO = dataExtractingDTO;
        this.requestId = DB.genGlobalLongId();
        QFilter filter = new QFilter("analysismodel", "=", this.model.getPkValue())
                .and("enable", "=", EnableStatusEnum.enable.getCodeString());
        this.schemaIds = QueryServiceHelper.query("pa_syncdataschema", "id", filter.toArray())
                .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Runs its checks in a fixed order and returns the first failure. It returns code "success"
     * only when every check passes, and sync() tests that exact code.
     */
    @Override
    public ErrorCode valid() {
        //验证数据源方案
        if (schemaIds == null || schemaIds.isEmpty()) {
            return new ErrorCode("fail_01",
                    ResManager.loadKDString("未配置取数方案。", "SyncDataExecutor_1", "macc-faf-business"));
        }
        //验证模型是否存在
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(this.model.getPkValue(), "pa_analysismodel");
        if (analysisModel == null) {
            return new ErrorCode("fail_02",
                    ResManager.loadKDString("所选分析模型已被删除，请重新选择。", "SyncDataExecutor_2", "macc-faf-business"));
        }
        //验证模型是否被禁用
        if (EnableStatusEnum.disable.getCodeString()
                .equals(analysisModel.getString("enable"))) {
            return new ErrorCode("fail_03",
                    ResManager.loadKDString("所选分析模型已被禁用,请重新选择。", "SyncDataExecutor_3", "macc-faf-business"));
        }
        //验证业务实体是否已经建立
        String entityNumber = this.model.getEntitynumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return new ErrorCode("fail_04",
                    ResManager.loadKDString("分析模型数据表未创建或已删除。", "SyncDataExecutor_4", "macc-faf-business"));
        }
        try {
            // Unknown entity metadata throws here, and that is reported with the same fail_04 as a
            // blank entity number.
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            return new ErrorCode("fail_04",
                    ResManager.loadKDString("分析模型数据表未创建或已删除。", "SyncDataExecutor_4", "macc-faf-business"));
        }
        //验证模型是否升级过
        if (!FAFAnalysisModelHelper.isModelNewVersion(this.model.getDynamic())) {
            logger.info("this analysisModel not Update");
            return new ErrorCode("fail_05",
                    ResManager.loadKDString("分析模型需进行升级后再获取数据。", "SyncDataExecutor_5", "macc-faf-business"));
        }
        //验证时间维是否有修改
        if (this.dataExtDTO.getPeriodDimNumber() == null
                || !this.dataExtDTO.getPeriodDimNumber().equals(this.model.getPeriodField().getString("number"))) {
            return new ErrorCode("fail_06",
                    ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。", "SyncDataExecutor_6", "macc-faf-business"));
        }
        //验证数据源
        String validateResult = KdOlapServerHelper.validateSyncSchemaInTypeOfEpmOrBcm(model.getDynamic().getLong("id"));
        // An empty string means the schemas passed; any other text is returned as the fail_07
        // message.
        if (!validateResult.isEmpty()) {
            return new ErrorCode("fail_07", validateResult);
        }
        //验证期间调整
        Long[] periodIds = this.dataExtDTO.getPeriodIds();
        // Fails when any selected period does not allow recollection for every selected org.
        if (TimeTypeEnum.PERIOD.getCode().equals(this.dataExtDTO.getTimeType()) && periodIds != null && periodIds.length != 0
                && !Arrays.stream(periodIds).allMatch(period ->
                Arrays.stream(dataExtDTO.getOrgIds()).allMatch(org ->
                        DataAdjustUtils.allowReCollectData((Long) this.model.getPkValue(), period, org)
                ))) {
            return new ErrorCode("fail_08", ResManager.loadKDString("存在流程中的未执行调整的调整单，不允许执行数据获取。",
                    "SyncDataExecutor_9", "macc-faf-business"));
        }
        // 选择组织做了限制，最多只允许选择100个组织
        if (dataExtDTO.getOrgIdSet() != null && dataExtDTO.getOrgIdSet().size() > 100) {
            return new ErrorCode("fail_09",
                    ResManager.loadKDString("最多只允许选择100个组织。", "SyncDataExecutor_12", "macc-faf-business"));
        }

        // 校验OLAP查询，有提示信息时写入缓存
        QFilter qFilter = new QFilter("id", "in", schemaIds);
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema",
                "id, datasource.datasource_type", new QFilter[]{qFilter});
        String tips = KdOlapServerHelper.checkValidateOlapQuery(dataExtDTO, dataSchemeDynColl);
        if (StringUtils.isNotEmpty(tips)) {
            // Tips do not fail validation. They are stored under "FAF|" + requestId + "showView"
            // for the caller to show.
            cache.put("FAF|" + requestId + "showView", "showView:" + tips);
        }
        return new ErrorCode("success", "success");
    }

    /**
     * Returns right after the background work is submitted. Validation and setup exceptions become
     * a "fail" code here, but later failures reach callers only through the cache.
     */
    @Override
    public ErrorCode sync() {
        try {
            ErrorCode valid = valid();
            if (!"success".equals(valid.getCode())) {
                return valid;
            }
            Long modelId = (Long) this.model.getPkValue();
            ModelMarks modelMarks = new ModelMarks(modelId);
            // The task lock is checked only while the model lacks the DIMHASHV1 mark, and
            // startSync adds that mark in the background.
            if (!modelMarks.exists(ModelMarkEnum.DIMHASHV1)) {
                final ModelTaskLock modelTaskLock = ModelTaskLock.create(this.model.getEntitynumber_d(), modelId);
                if (modelTaskLock.existsLock()) {
                    String errorMessage =
                            ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。",
                                    "SyncDataExecutor_11", "macc-faf-business");
                    return new ErrorCode("fail", errorMessage);
                }
            }
            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(this.dataExtDTO.getTimeType());
            if (TimeTypeEnum.PERIOD == timeTypeEnum) {
                List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                // If any selected period is closed for the selected orgs, nothing is written and
                // "forbidden" is returned.
                if (!PeriodServiceHelper.checkPeriodOrgList(modelId, orgIdList, periodIdList, true)) {
                    return new ErrorCode("forbidden", ResManager.loadKDString("期间已关闭，不允许取数。", "SyncDataExecutor_8", "macc-faf-business"));
                }
                // Control records are written before task registration, so they exist even when
                // registerTask returns an error below.
                PeriodServiceHelper.batchCreateCtrlRecord(
                        model.getSystemId(),
                        modelId,
                        orgIdList,
                        periodIdList,
                        dataExtDTO.getPeriodBaseData());

                // A null result means go on, either because registration was not requested or
                // because it did not report failure.
                final ErrorCode errorCode = registerTask(orgIdList, periodIdList);
                if (errorCode != null) {
                    return errorCode;

                }
            }

            startSync();
            return new ErrorCode("success", "success");
        } catch (Exception e) {
            logger.error("sync error", e);
            String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s", "SyncDataExecutor_10", "macc-faf-business"), e.getMessage());
            return new ErrorCode("fail", errorMessage);
        }
    }

    private void startSync() {
        // Runs on a pool thread. Any exception, including an interrupted wait, is caught at the
        // end and written as an error message for this request id.
        ThreadPools.executeOnce("queryData", () -> {
            Long modelId = (Long) this.model.getPkValue();
            try {
                ModelMarks modelMarks = new ModelMarks(modelId);
                // Added before any job starts, so later sync() calls on this model skip the lock
                // check.
                modelMarks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade());
                TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(this.dataExtDTO.getTimeType());

                if (timeTypeEnum == TimeTypeEnum.DATE) {
                    this.execSyncDataByDateTime();
                } else {
                    List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                    List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                    // Every org is paired with every period. For example, 2 orgs and 3 periods
                    // give 6 jobs, and the fourth waits for one of the first three to release its
                    // permit.
                    for (Long org : orgIdList) {
                        for (Long period : periodIdList) {
                            try {
                                this.semaphore.acquire();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            this.execSyncData(org, period);
                        }
                    }
                    try {
                        // Taking all MAX_THREAD permits succeeds only after every job has called
                        // sumFinished or onFail, so the summary below sees the complete
                        // errorOrgIds set.
                        this.semaphore.acquire(MAX_THREAD);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    //组装错误信息
                    if (!this.errorOrgIds.isEmpty()) {
                        QFilter filter = new QFilter("id", "in", this.errorOrgIds);
                        List<String> orgNumbers = QueryServiceHelper.query("bos_org", "number", new QFilter[]{filter})
                                .stream().map(x -> x.getString("number")).collect(Collectors.toList());
                        FAFDataSyncUtil.updateCacheSuccessMessage(this.cache, this.requestId,
                                String.format(ResManager.loadKDString("成功%1$s个组织，失败%2$s个组织 \r\n 失败组织编号： %3$s",
                                        "SyncDataExecutor_7", "macc-faf-business"),
                                        (orgIdList.size() - this.errorOrgIds.size()),
                                        this.errorOrgIds.size(), String.join("、", orgNumbers)), true);
                    } else {
                        // This is the only summary written when no job failed.
                        FAFDataSyncUtil.updateCacheMessage(this.cache, requestId, "summarySuccess");
                    }
                }
            } catch (Exception e) {
                logger.error("start sync error", e);
                String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s", "SyncDataExecutor_10", "macc-faf-business"), e.getMessage());
                FAFDataSyncUtil.updateCacheErrorMessage(cache, requestId, errorMessage);
            }
        });
    }

    /**
     * Returns null when registration is off or the service does not report getSuccess as false.
     * Otherwise it turns the service result code into the ErrorCode that sync() returns.
     */
    @Nullable
    private ErrorCode registerTask(List<Long> orgIdList, List<Long> periodIdList) {
        if (this.dataExtDTO.isRegisterTask()) {
            final GenericServiceResult<String> register = registerToTaskManager(orgIdList, periodIdList);
            if (register.getSuccess() != null && !register.getSuccess()) {
                final String registerCode = register.getCode();
                final TaskResultCodeEnum resultCodeEnum = TaskResultCodeEnum.getEnumByCode(registerCode);
                logger.info("MACC-FAF GenericServiceResult registerCode: " + registerCode + "errorMessage:" + register.getMessage());
                switch (resultCodeEnum) {
                    case TO_CONFIRM:
                        // TO_CONFIRM asks the caller for a yes/no confirmation, while
                        // CLIENT_ERROR_401 further down needs only an OK confirmation.
                        return new ErrorCode("TO_CONFIRM_YesNo", register.getMessage());

                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        // Both client and server errors keep the service's own code.
                        return new ErrorCode(resultCodeEnum.getCode(), register.getMessage());

                    case CLIENT_ERROR_401:
                        return new ErrorCode("TO_CONFIRM_OK", register.getMessage());
                    default:
                        return new ErrorCode("register fail", register.getMessage());

                }
            }
        }
        return null;
    }

    /**
     * Builds one orgPeriodIds entry per org and period pair, in the same nested order startSync
     * uses. Task type, creator and request id go in alongside them.
     */
    private GenericServiceResult<String> registerToTaskManager(List<Long> orgIdList, List<Long> periodIdList) {
        final TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", this.dataExtDTO.getTaskExecType());
        // The model id is sent as a string.
        params.put("anaModelId", this.model.getPkValue() + "");
        List<Map<String, ?>> list = new ArrayList<>();
        for (Long org : orgIdList) {
            for (Long period : periodIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("orgId", org);
                map.put("periodId", period);
                list.add(map);
            }
        }
        params.put("orgPeriodIds", list);
        params.put("businessKey", "sync");
        params.put("force", this.dataExtDTO.isForce());
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", "");
        return TaskInstServiceHelper.register(params);
    }

    /**
     * 按日期取数
     */
    private void execSyncDataByDateTime() {
        // Date mode runs a single job with null org and period, then takes back all permits to
        // wait for that job.
        try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        this.execSyncData(null, null);
        try {
            this.semaphore.acquire(MAX_THREAD);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // When the job failed, no summary is written here, and the message from onFail stays in
        // the cache.
        if (this.errorOrgIds.isEmpty()) {
            FAFDataSyncUtil.updateCacheMessage(this.cache, this.requestId, "summarySuccess");
        }
    }

    /**
     * The caller must already hold a permit. The callback gives it back on success or failure, and
     * nothing else returns permits.
     */
    private void execSyncData(Long org, Long period) {
        SyncDataRunnable runnable = new SyncDataRunnable(this.model, requestId);
        runnable.setOrg(org);
        runnable.setPeriod(period);
        runnable.setDataExtractingDTO(this.dataExtDTO);
        runnable.setSchemaDynamics(getSchemaDynamics());
        runnable.setCallBack(new SyncDataCallBack() {
            @Override
            public void sumFinished(Long org, Long period) {
                // Only frees the slot; success is not recorded per job, and the summary treats any
                // org missing from errorOrgIds as succeeded.
                semaphore.release();
            }

            @Override
            public void onFail(Long org, Long period, String message) {
                // The release sits in finally so that a failing cache update cannot keep a permit,
                // which would block the final acquire(MAX_THREAD) forever.
                try {
                    // In date mode org is null, and the synchronized LinkedHashSet stores it, so
                    // the set becomes non-empty and skips the summarySuccess message.
                    errorOrgIds.add(org);
                    FAFDataSyncUtil
                            .updateCacheSuccessMessage(cache, requestId, message,
                                    true);
                } finally {
                    semaphore.release();
                }
            }
        });
        ThreadPools.executeOnce("SyncDataExecutor", runnable);
    }

    /**
     * Gives callers the key part they need to read this run's messages from the cache.
     */
    public String getRequestId() {
        return requestId + "";
    }

    /**
     * Loads the schemas on the first call only. Later calls return the cached array even if
     * schemaIds changed in the database in the meantime.
     */
    public DynamicObject[] getSchemaDynamics() {
        if (this.schemaDynamics == null) {
            MainEntityType schemaEntityType = EntityMetadataCache.getDataEntityType("pa_syncdataschema");
            this.schemaDynamics = BusinessDataServiceHelper.load(this.schemaIds.toArray(), schemaEntityType);
        }
        return this.schemaDynamics;
    }

}
