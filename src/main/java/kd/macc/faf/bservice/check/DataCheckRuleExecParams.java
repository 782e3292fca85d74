/*
 * Parameters of one check run: model, organisations, periods, optional explicit rules, a run-mode
 * filter, batch number, operator and whether to send messages. The lists start empty rather than
 * null unless they are replaced through the setters.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

/**
 * 数据校验执行参数
 */
public class DataCheckRuleExecParams {

    private Long modelPkvalue;

    private List<Long> orgList = new ArrayList<>();

    private List<Long> periodList = new ArrayList<>();

    /**
     * 指定的校验规则，空为组织可用的全部规则
     */
    private List<Long> dataCheckRuleList = new ArrayList<>();

    /**
     * When passed to queryCheckRuleList, a blank value means no run-mode filtering.
     */
    private String runmode;

    private String batchNo;

    /**
     * 执行操作人，默认为当前用户
     */
    private Long operator = RequestContext.get().getCurrUserId();

    /**
     * False unless set.
     */
    private boolean sendMessage;

    public Long getModelPkvalue() {
        return modelPkvalue;
    }

    public void setModelPkvalue(Long modelPkvalue) {
        this.modelPkvalue = modelPkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public List<Long> getDataCheckRuleList() {
        return dataCheckRuleList;
    }

    public void setDataCheckRuleList(List<Long> dataCheckRuleList) {
        this.dataCheckRuleList = dataCheckRuleList;
    }

    /**
     * 按运行方式筛选校验规则
     */
    public String getFilterRunMode() {
        return runmode;
    }

    public void setRunmode(String runmode) {
        this.runmode = runmode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * Fixed when the object is built, from the user of the request context current at that moment;
     * there is no setter.
     */
    public Long getOperator() {
        return operator;
    }

    public boolean getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }
}
