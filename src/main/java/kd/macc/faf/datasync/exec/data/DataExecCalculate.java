/*
 * Carries to the calculation step the account and period field names, the target period id, the
 * ordinary fields, the calculated measures, and an optional set of account ids. The builders fill
 * calcMeasureList through its getter after calc has set each measure's match flag. pltype0Set is
 * set only when some measure has a blank dimension list and otherwise stays null.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataExecCalculate implements Serializable {
    private static final long serialVersionUID = 3971754403577901847L;

    /**
     * Final and never replaced, so callers add to the list returned by the getter. Its entries are
     * copies, so changing them leaves the model's measures untouched.
     */
    private final List<CalcMeasure> calcMeasureList = new ArrayList<>(); // 这里保存时从 model 拷贝的结果，因此可以修改
    private String accountNumber;//分录科目字段标识
    private String periodNumber;//分录期间字段标识
    private Long periodId;

    private List<String> ordinaryMeasure; //计算字段以外的普通字段
    private Set<Long> pltype0Set;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<String> getOrdinaryMeasure() {
        return ordinaryMeasure;
    }

    public void setOrdinaryMeasure(List<String> ordinaryMeasure) {
        this.ordinaryMeasure = ordinaryMeasure;
    }


    public List<CalcMeasure> getCalcMeasureList() {
        return calcMeasureList;
    }

    /**
     * Replaces null with an empty set, so isPltype0 gives false for every account when no set was
     * supplied.
     */
    public Set<Long> getPltype0Set() {
        if (pltype0Set == null) {
            return Collections.emptySet();
        }
        return pltype0Set;
    }

    public void setPltype0Set(Set<Long> pltype0Set) {
        this.pltype0Set = pltype0Set;
    }

    public boolean isPltype0(Long accountid) {
        return getPltype0Set().contains(accountid);
    }
}
