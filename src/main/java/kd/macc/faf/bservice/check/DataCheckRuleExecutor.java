/*
 * Creates data check reports for every period, org and permitted rule, saves them, and fills each
 * report's result on pool threads. The constructor creates a request id and loads the sync model.
 * On first use, getOrgMapRuleSet or getRuleMap calls init, which maps each org to its permitted
 * rule ids and loads each rule once. run creates and saves all reports and stores the task count
 * under the request id. It then starts one runnable per report, with a fair 3-permit semaphore
 * limiting how many run at once. The callbacks record progress, send messages and return permits,
 * and run finally takes all permits before writing 100% progress. execute runs this on the
 * caller's thread, while syncExecute submits it to the pool.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.ExcuteCacheInfo;
import kd.macc.faf.bservice.ExecuteCache;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 数据校验执行类，执行数据校验操作
 * <p>注意：组织/区间/校验方案 的从属关系
 * <li>组织列表：不关联区间/方案；</li>
 * <li>区间列表：不关联组织/方案；</li>
 * <li>方案列表：关联组织；</li>
 * </p>
 */
public class DataCheckRuleExecutor implements Runnable {
    private static final Log logger = LogFactory.getLog(DataCheckRuleExecutor.class);
    /**
     * 默认最大执行线程数【3】
     */
    private final static int MAX_THREAD = 3;
    /**
     * 信号量：控制线程同时执行的数量
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);
    /**
     * 执行请求标识，用于进度更新；
     */
    private final String requestId;
    /**
     * 执行参数，数据校验执行器相关操作的执行入参
     */
    private final DataCheckRuleExecParams params;
    /**
     * 数据源模型
     */
    private final DataSyncModel model;
    /**
     * 待运行的数据校验报告列表
     */
    private final List<DynamicObject> dynamicObjects = new ArrayList<>();

    /**
     * 组织 -> 校验规则
     */
    private Map<Long, Set<Long>> orgMapRuleSet;

    /**
     * 校验规则
     */
    private Map<Long, DataCheckRule> ruleMap;

    /**
     * 私有构造器
     * @param params 执行参数
     */
    private DataCheckRuleExecutor(final DataCheckRuleExecParams params) {
        this.params = params;
        // Progress from run and from every callback is saved under this id, so callers read
        // progress through getRequestId.
        this.requestId = DB.genGlobalLongId() + "";
        // The model is loaded once and shared by every report runnable.
        this.model = BusinessDynamicFactory.createDataSyncModel(params.getModelPkvalue());
        this.valid();
    }

    /**
     * 创建“数据校验执行类”实例
     * @param params 执行参数
     */
    public static DataCheckRuleExecutor create(final DataCheckRuleExecParams params) {
        return new DataCheckRuleExecutor(params);
    }

    /**
     * 初始化相关属性数据
     */
    private void init() {
        List<Long> orgList = params.getOrgList();
        // LinkedHashMap keeps the orgs in the order given in the params, and run creates reports
        // in that order for each period.
        orgMapRuleSet = new LinkedHashMap<Long, Set<Long>>(orgList.size());
        // 指定的方案集合
        List<Long> ruleList = params.getDataCheckRuleList();
        Set<Long> ruleSet;
        // When rules are requested, ruleSet is exactly that list. Otherwise it becomes the union
        // of every org's permitted rules.
        if (!ruleList.isEmpty()) {
            ruleSet = new HashSet<>(ruleList);
        } else {
            ruleSet = new HashSet<>();
        }
        // 遍历组织列表，查询每个组织可用的校验规则，校验规则列表可在此基础上进一步进行缩小范围；
        for (Long org : orgList) {
            // The rules permitted for an org depend on the model, the org and the run-mode filter
            // from the params.
            Set<Long> permRuleIds = DataCheckBusinessHelper.queryCheckRuleList(params.getModelPkvalue(), org,
                params.getFilterRunMode());
            // 若指定了规则；则以指定的规则为准；
            if (!ruleList.isEmpty()) {
                // This narrows the org's rules to the requested ones. For example, permitted
                // {1,2,3} and requested {2,4} give {2}. Rule 4 is still loaded below, because
                // ruleSet holds the full requested list.
                permRuleIds.retainAll(ruleList);
            } else {
                ruleSet.addAll(permRuleIds);
            }
            orgMapRuleSet.put(org, permRuleIds);
        }
        ruleMap = new HashMap<>(ruleSet.size());
        // Each rule is loaded once and shared by all orgs and periods. Every id kept in
        // orgMapRuleSet is in ruleSet, so the lookup in run finds a rule.
        for (Long ruleId : ruleSet) {
            ruleMap.put(ruleId, BusinessDynamicFactory.createDataCheckRule(ruleId));
        }
    }

    /**
     * 检验实例属性
     */
    private void valid() {
        // 模型要关联基础表实体；
        model.getEntitynumber();
    }

    /**
     * 生成所有数据校验报告，并调度每个数据校验报告生成数据校验结果；
     * <p>组织列表 X 校验规则列表 X 期间列表 = 校验报告集合</p>
     */
    @Override
    public void run() {
        // 先生成实体
        this.dynamicObjects.clear();
        // The number of reports equals the periods times the sum of each org's rule count. For
        // example, 2 periods with org A having 2 rules and org B having 1 rule give 6 reports.
        List<Long> periodList = this.params.getPeriodList();
        for (Long period : periodList) {
            // The first call builds both maps through init.
            Set<Map.Entry<Long, Set<Long>>> entries = this.getOrgMapRuleSet().entrySet();
            for (Map.Entry<Long, Set<Long>> entry : entries) {
                Long org = entry.getKey();
                Set<Long> ruleSet = entry.getValue();
                for (Long ruleId : ruleSet) {
                    DataCheckRule rule = this.getRuleMap().get(ruleId);
                    DynamicObject reportDynamicObject = rule.createReportDynamicObject(this.params.getBatchNo(),
                        org, period);
                    // 创建人设置为执行操作人
                    reportDynamicObject.set("creator", this.params.getOperator());
                    this.dynamicObjects.add(reportDynamicObject);
                }
            }
        }
        // 保存数据校验报告
        SaveServiceHelper.save(this.dynamicObjects.toArray(new DynamicObject[0]));
        // The total is stored before any runnable starts, so progress readers know the task count
        // from the beginning.
        ExcuteCacheInfo mCache = new ExcuteCacheInfo();
        mCache.setTaskCount(this.dynamicObjects.size());
        ExecuteCache.save(this.requestId, mCache);
        // 循环生成结果
        for (DynamicObject dynamicObject : this.dynamicObjects) {
            // 控制线程的数量
            try {
                // This blocks while 3 reports are in flight. The permit comes back in onFinish or
                // onFail.
                this.semaphore.acquire();
            } catch (InterruptedException e) {
                // An interrupt stops scheduling further reports, but reports already started keep
                // running.
                throw new RuntimeException(e);
            }
            this.execRefreshReport(dynamicObject);
        }
        // 等待所有子线程执行完成
        try {
            // Taking all 3 permits succeeds only after each started report's callback has released
            // its permit, so this acts as the wait for completion.
            this.semaphore.acquire(MAX_THREAD);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A new cache object carries the final message and 100% progress under the same request
        // id. The report count comes from the earlier task-count object.
        ExcuteCacheInfo finishCache = new ExcuteCacheInfo();
        finishCache.setMessage(
            String.format(ResManager.loadKDString("全部执行完成，共生成数据校验报告 %s 份。", "DataCheckRuleExecutor_0",
                "macc-faf-business"), mCache.getTaskCount()));
        finishCache.setProgress(100);
        ExecuteCache.save(this.requestId, finishCache);
    }

    /**
     * 在当前线程执行“所有校验报告生成校验结果”的操作，执行完成后返回；
     * @return 返回类型：success，校验执行完成；fail：异常信息
     */
    public ErrorCode execute() {
        try {
            // Any exception from run is logged and returned as a "fail" code with its message
            // instead of being thrown.
            this.run();
        } catch (Exception ex) {
            logger.info("faf-datacheck exec erro", ex);
            return new ErrorCode("fail", ex.getMessage());
        }
        return new ErrorCode("success", "success");
    }

    /**
     * 提交到线程池异步执行“所有校验报告生成校验结果”；
     * @return 返回类型：success，提交校验请求成功，正在异步执行校验结果；fail：异常信息
     */
    public ErrorCode syncExecute() {
        try {
            // "success" here only means the task was submitted. Failures inside run are not
            // returned through this method.
            ThreadPools.executeOnce("DataCheckRuleExecutor", this);
        } catch (Exception ex) {
            logger.info("faf-datacheck exec erro", ex);
            return new ErrorCode("fail", ex.getMessage());
        }
        return new ErrorCode("success", "success");
    }

    /**
     * 刷新校验报告的返回条件；并由子线程执行，释放信号量；
     * <p>此操作，已经包含了发送消息</p>
     * @param dynamicObject 数据校验报告
     */
    private void execRefreshReport(final DynamicObject dynamicObject) {
        DataCheckReport checkReport = BusinessDynamicFactory.createDataCheckReport(dynamicObject);
        // Each report gets its own runnable, and all of them share the executor's model.
        DataCheckReportRunnable runnable = new DataCheckReportRunnable(this.model, checkReport);
        runnable.setCallBack(new ICheckReportCallBack() {
            @Override
            public void onFinish(final DataCheckReport report) {
                // The finally block returns the permit even if saving progress or sending the
                // message throws. Without it, run would wait forever on its final acquire.
                try {
                    ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                    mCache.addSuccess(String.format(ResManager.loadKDString("%s 执行完成。", "DataCheckRuleExecutor_1",
                        "macc-faf-business"), report.toString()));
                    ExecuteCache.save(DataCheckRuleExecutor.this.requestId, mCache);
                    // A null message makes sendMessage use the completion text.
                    DataCheckRuleExecutor.this.sendMessage(report, null);
                } finally {
                    DataCheckRuleExecutor.this.semaphore.release();
                }
            }
            @Override
            public void onFail(final DataCheckReport report, final String message) {
                try {
                    ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                    mCache.addFail(String.format(
                        ResManager.loadKDString("%1$s 执行发生错误：%2$s。", "DataCheckRuleExecutor_2",
                            "macc-faf-business"), report.toString(), message));
                    ExecuteCache.save(DataCheckRuleExecutor.this.requestId, mCache);
                    // A non-empty message makes sendMessage use the failure text.
                    DataCheckRuleExecutor.this.sendMessage(report, message);
                } finally {
                    DataCheckRuleExecutor.this.semaphore.release();
                }
            }
        });
        // 异步执行
        ThreadPools.executeOnce("DataCheckRuleExecutor", runnable);
    }

    private void sendMessage(final DataCheckReport report, final String message) {
        Long creatorId = report.getCreatorId();
        // Nothing is sent when the report has no creator or when sending is turned off in the
        // params. run sets the creator to the operator.
        if (creatorId == null || !this.params.getSendMessage()) {
            // 不发送消息；
            return;
        }
        String title = String.format(ResManager.loadKDString("【数据校验结果通知】校验结果：%1$s，校验规则：%2$s",
            "DataCheckRuleExecutor_3", "macc-faf-business"), report.getCheckResult().getText(),
            report.getCheckRule().getNumber());
        String content;
        // The completion text names the org, period and rule, while the failure text names only
        // the org and rule.
        if (StringUtils.isEmpty(message)) {
            content = String.format(ResManager.loadKDString(
                "组织：%1$s已执行完成%2$s的数据校验，校验规则为%3$s，请点击消息超链接查看报告详情，或前往盈利能力分析-数据校验-数据校验报告列表查看报告。",
                "DataCheckRuleExecutor_4", "macc-faf-business"),
                report.getDynamic().getString("checkorg.name"), report.getDynamic().getString("checkperiod.name"),
                report.getDynamic().getString("checkrule.number"));
        } else {
            content = String.format(ResManager.loadKDString(
                "组织：%1$s的数据校验任务执行失败，校验规则为%2$s，请点击消息超链接查看报告详情，或前往盈利能力分析-数据校验-数据校验报告列表查看报告。",
                "DataCheckRuleExecutor_5", "macc-faf-business"),
                report.getDynamic().getString("checkorg.name"), report.getDynamic().getString("checkrule.number"));
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setEntityNumber(DataCheckReport.ENTITY);
        messageInfo
            .setTag(ResManager.loadKDString("通知", "DataCheckRuleExecutor_6", "macc-faf-business"));
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        // The link opens the faf_datacheckreport form for this report's primary key, under the
        // domain context URL.
        messageInfo.setContentUrl(String.format("%1$s/index.html?formId=faf_datacheckreport&pkId=%2$s",
            UrlService.getDomainContextUrl(), report.getPkValue()));
        List<Long> receivers = new ArrayList<>();
        receivers.add(creatorId);
        messageInfo.setUserIds(receivers);
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 所有的数据校验报告
     */
    public List<DynamicObject> getDynamicObjects() {
        // This returns the live list, which each run clears and fills again.
        return this.dynamicObjects;
    }

    /**
     * 请求标识
     */
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * 执行批次号
     */
    public String getBatchNo() {
        return this.params.getBatchNo();
    }

    /**
     * 组织标识 -> 方案标识
     */
    public Map<Long, Set<Long>> getOrgMapRuleSet() {
        // Both lazy getters call init, and init builds both maps, so whichever getter is called
        // first prepares both.
        if (this.orgMapRuleSet == null) {
            this.init();
        }
        return orgMapRuleSet;
    }

    /**
     * 规则标识 -> 方案
     */
    public Map<Long, DataCheckRule> getRuleMap() {
        if (this.ruleMap == null) {
            this.init();
        }
        return ruleMap;
    }
}
