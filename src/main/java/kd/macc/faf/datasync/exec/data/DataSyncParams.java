/*
 * Serializable range for fetching or summarizing: organization and period id sets, a time type
 * with start and end dates, a free-form extension map and a fixed calculation flag. Setters copy
 * the given sets and turn null into an empty set, so the held sets are never null. The getters
 * return the held sets themselves.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取数/汇总范围：组织、期间或日期范围
 */
public class DataSyncParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> orgIdSet = new HashSet<>();

    private Set<Long> periodIdSet = new HashSet<>();

    private String timeType;

    private Date startDate;

    private Date endDate;

    /**
     * Final with no setter, so getExecCalc always returns true.
     */
    private final boolean execCalc = true;

    private final Map<String, Object> exts = new HashMap<>();

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet == null ? new HashSet<>() : new HashSet<>(orgIdSet);
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet == null ? new HashSet<>() : new HashSet<>(periodIdSet);
    }

    /**
     * 只选了一个期间时为该期间，否则为 null
     */
    public Long getPeriodId() {
        return periodIdSet.size() == 1 ? periodIdSet.iterator().next() : null;
    }

    /**
     * 所选期间的年期整数（如 202401），只选了一个期间时才有
     */
    public Integer getPeriodInteger() {
        Long periodId = getPeriodId();
        if (periodId == null) {
            return null;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        // Year times 100 plus period number: year 2024, period 3 gives 202403. The result is also
        // null when the cache lookup returns no period.
        return period == null ? null : period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean getExecCalc() {
        return execCalc;
    }

    public Map<String, Object> getExts() {
        return exts;
    }
}
