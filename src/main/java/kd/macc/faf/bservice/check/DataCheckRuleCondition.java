/*
 * Decides whether one condition row of a check rule passes for a given report. refresh limits the
 * rule model's entity to the report's org and period, adds the condition's stored filter, and
 * passes the condition when no row matches. When rows do match and the entity has a "_markpass"
 * field, those rows are tested one by one, and the condition still passes if none is accepted. The
 * pass flag and log text that refresh sets are what getConditioncheckresult, getTipstext and
 * getChecklog return, so refresh must run on the same instance before those getters.
 */
package kd.macc.faf.bservice.check;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.dataquery.func.DataDetailFilterFunction;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;

/**
 * 校验规则条件实体动态对象（参见:基础数据-数据校验规则-校验条件）
 * <p>校验条件控制着执行校验要实现的逻辑；</p>
 * @see #getEntitynumber()
 */
public class DataCheckRuleCondition extends BusinessDynamic {

    private static final long serialVersionUID = -9138563125878076402L;
    /**
     * 所属校验规则
     */
    private final DataCheckRule checkRule;
    /**
     * 表示：是否符合要求
     */
    private boolean checkpass = false;
    /**
     * 表示：校验结果记录
     */
    private String checklog = "";
    /**
     * @param checkRule 所属校验规则
     * @param dynamic 条件实体动态对象
     */
    public DataCheckRuleCondition(final DataCheckRule checkRule, final DynamicObject dynamic) {
        super(dynamic);
        this.checkRule = checkRule;
    }

    /**
     * 刷新校验结论，校验数据是否完全符合条件要求
     * @param report 数据校验报告
     */
    public void refresh(final DataCheckReport report) {
        try {
            DataSyncModel syncModel = this.checkRule.getModel();
            // The org and period field names come from the sync model and the values from the
            // report, so a condition only looks at rows of the report's own org and period.
            QFilter qFilter = new QFilter(syncModel.getOrgNumber(), "=", report.getOrgId()).and(
                syncModel.getPeriodNumber(), "=", report.getPeriodId());
            // Adds the condition's own filter, so the query matches exactly the rows that meet the
            // condition within that org and period.
            qFilter.and(this.getConditionQFilter());
            // Passing means no row exists: with 3 matching rows, exists returns true and checkpass
            // becomes false.
            this.checkpass = !QueryServiceHelper.exists(this.getEntitynumber(), qFilter.toArray());
            if (!this.checkpass) {
                // A second check runs only when the entity carries the "_markpass" field; without
                // it a failed condition stays failed.
                boolean existField = CustomizedDynamicFormBuilderUtil.judgeExistField(this.getEntitynumber(),"_markpass");
                if (existField){
                    // The same filter is reused, so the rows scanned here are the ones that made
                    // exists true. try-with-resources closes the DataSet even when the scan
                    // throws.
                    try(DataSet dataSet = QueryServiceHelper.queryDataSet("DataCheckRuleCondition", this.getEntitynumber(),
                            "id, _markpass_tag", qFilter.toArray(), null);){
                        // The test function is built from the row metadata and this condition's
                        // "id" value.
                        DataDetailFilterFunction function=new DataDetailFilterFunction(dataSet.getRowMeta(),this.getDynamic().getLong("id"));
                        boolean hasRow=false;
                        // The scan stops at the first accepted row, because one such row is enough
                        // to keep the condition failing.
                        for (Row row : dataSet) {
                            if(function.test(row)){
                                hasRow=true;
                                break;
                            }
                        }
                        // With 3 matching rows and none accepted by the function, the condition is
                        // treated as passed.
                        if(!hasRow){
                            this.checkpass=true;
                        }
                    }
                }
            }
            LocalDateTime now = LocalDateTime.now();
            // The date text, a space, then the time-of-day text, as produced by LocalDate and
            // LocalTime toString.
            String timetext = now.toLocalDate().toString() + " " + now.toLocalTime().toString();
            // The log carries the timestamp and the condition's "seq" row number.
            this.checklog = String.format(
                ResManager.loadKDString("%1$s - “第%2$s行校验条件”完成校验；", "DataCheckRuleCondition_0",
                    "macc-faf-business"), timetext, this.getDynamic().get("seq"));
        } catch (Exception ex) {
            this.checklog = String.format(
                ResManager.loadKDString("第%1$s行校验条件，执行失败：%2$s", "DataCheckRuleCondition_1",
                    "macc-faf-business"), this.getDynamic().get("seq"), ex.getMessage());
            // Resetting the flag makes the later getters report the configured prompt mode and
            // tips text instead of a pass.
            this.checkpass = false;
            // The stored log text is also the error message, so callers see the same text that
            // getChecklog returns.
            throw new KDBizException(ex, new ErrorCode("DATA-CHECK-RULE-REFRESH-1", this.checklog));
        }
    }

    /**
     * 是否勾选
     */
    public boolean isChecked() {
        return this.getDynamic().getBoolean("checked");
    }

    /**
     * 返回校验条件的描述
     */
    public String getCheckconditionDesc() {
        return this.getDynamic().getString("checkconditiondesc");
    }

    /**
     * 获取校验条件的条件json文本
     */
    public String getCheckconditionJson() {
        return this.getDynamic().getString("checkcondition_tag");
    }

    /**
     * 获取校验条件的JSON文本数据；
     * <p>构建一个如下的数据结构【Map&lt;String, String&gt;】，转换为JSON文本返回；</P>
     * <p>Map的键/值对为：
     * <li>promptmode: "校验条件的校验不通过时的处理方式"；</li>
     * <li>tipstext: "校验条件的校验不通过时的提示文本"；</li>
     * <li>checkcondition_tag: "校验条件；是FilterCondition的JSON文本"；</li>
     * </p>
     */
    public String getCheckconditionTagText() {
        Map<String, String> map = new HashMap<>();
        map.put("promptmode", this.getDynamic().getString("promptmode"));
        map.put("tipstext", this.getDynamic().getString("tipstext"));
        map.put("checkcondition_tag", this.getCheckconditionJson());
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 获取校验条件的标识
     */
    public Long getCheckconditionId() {
        // The cast expects a Long primary key; any other key type throws ClassCastException.
        return (Long) this.getDynamic().getPkValue();
    }

    /**
     * 返回校验条件结果处理方式
     * <p>首先，调用 <code>refresh(DataCheckReport report)</code>刷新校验结论，要不生成的处理方式是错误的；
     * 若是校验结论为符合条件，则返回“通过”的编码；若是校验结论为不符合条件，则处理方式使用数据配置的值；
     * </p>
     * @see #refresh(DataCheckReport)
     * @see DataCheckResultEnum
     */
    public String getConditioncheckresult() {
        if (this.checkpass) {
            return DataCheckResultEnum.PASS.getCode();
        }
        // A failed condition returns its configured "promptmode" value instead of the PASS code.
        return this.getDynamic().getString("promptmode");
    }

    /**
     * 返回校验条件结果提示文本
     * <p>首先，调用 <code>refresh(DataCheckReport report)</code>刷新校验结论，要不生成的提示文本是错误的；
     * 若是校验结论为符合条件，则提示文本为空；若是校验结论为不符合条件，则提示文本使用数据配置的值；
     * </p>
     * @see #refresh(DataCheckReport)
     */
    public String getTipstext() {
        if (this.checkpass) {
            return "";
        }
        return this.getDynamic().getString("tipstext");
    }

    /**
     * 返回校验条件执行日志
     * <p>首先，调用 <code>refresh(DataCheckReport report)</code>刷新校验结论，要不生成的校验日志是错误的；</p>
     * @see #refresh(DataCheckReport)
     */
    public String getChecklog() {
        return this.checklog;
    }

    /**
     * 返回业务实体标识
     */
    public String getEntitynumber() {
        // The entity comes from the owning rule's model, so every condition of one rule queries
        // the same entity.
        DataSyncModel model = checkRule.getModel();
        return model.getEntitynumber();
    }

    /**
     * 返回校验条件，是符合校验条件查询出的结果集过滤条件；
     */
    public QFilter getConditionQFilter() {
        // The stored JSON is turned back into a FilterCondition and then compiled against the
        // entity's metadata into a QFilter.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(
            this.getCheckconditionJson(), FilterCondition.class);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getEntitynumber());
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }
}
