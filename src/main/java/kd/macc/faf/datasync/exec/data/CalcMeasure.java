/*
 * Holds one calculated measure: the output field, the input field it reads from, and an optional
 * comma-separated list of dimension fields. calc compares those dimension fields between the
 * current-period and previous-period maps and records in match whether all of them agree.
 * setRowMetaIndex turns both field names into column positions in a row layout. A copy made with
 * the copy constructor has match false and no indexes, so calc and setRowMetaIndex must run on it
 * before it is used.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

public class CalcMeasure implements Serializable, Cloneable {
    private static final long serialVersionUID = -6438241830391147373L;

    /**
     * Starts FALSE and is changed only by calc, so a measure on which calc never ran reads as not
     * matching.
     */
    private Boolean match = Boolean.FALSE;//是否作用维度值匹配
    /*
     * 待计算的字段
     */
    private String number;
    private Integer index; //输出字段位置 OUT
    /*
     * 参与计算的字段
     */
    private String linkNumber;//参与计算字段
    private Integer linkIndex;  //输入字段位置 IN
    /*
     * 作用维度
     */
    private String dimensionattrnb;//作用维度

    public CalcMeasure() {
    }

    /**
     * Copies only number, linkNumber and dimensionattrnb. index, linkIndex and match keep their
     * defaults, so copies start out without any per-run state.
     */
    public CalcMeasure(CalcMeasure calcMeasure) {
        number = calcMeasure.getNumber();
        linkNumber = calcMeasure.getLinkNumber();
        dimensionattrnb = calcMeasure.getDimensionattrnb();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getLinkNumber() {
        return linkNumber;
    }

    public void setLinkNumber(String linkNumber) {
        this.linkNumber = linkNumber;
    }

    public Integer getLinkIndex() {
        return linkIndex;
    }

    public String getDimensionattrnb() {
        return dimensionattrnb;
    }

    public void setDimensionattrnb(String dimensionattrnb) {
        this.dimensionattrnb = dimensionattrnb;
    }

    /**
     * Splits on commas without trimming, so "a,,b" gives three entries, one of them empty. calc
     * checks for a blank value before calling this.
     */
    public String[] getDimensionattrnbArray() {
        return dimensionattrnb.split(",");
    }

    public Boolean getMatch() {
        return match;
    }

    /**
     * When the dimension list is blank, match becomes TRUE. Otherwise every non-blank field must
     * be equal in both maps. Example: dimensionattrnb "a,b" with a=1/1 and b=2/3 sets FALSE at b.
     * Objects.equals treats two nulls as equal, so a field that is absent from both maps (for
     * example two empty maps) still matches.
     */
    public void calc(Map<String, Object> periodMap, Map<String, Object> prePeriodMap) {
        //作用维度定义
        if (!StringUtils.isBlank(dimensionattrnb)) {
            String[] array = getDimensionattrnbArray();
            for (String field : array) {
                if (StringUtils.isNotBlank(field) && !Objects.equals(periodMap.get(field), prePeriodMap.get(field))) {
                    this.match = Boolean.FALSE;
                    //维度没有匹上，不需要计算
                    return;
                }
            }
        }

        this.match = Boolean.TRUE; //维度匹配或未定义作用维度
    }

    /**
     * Call this against the layout of the rows being processed: number fills index (output) and
     * linkNumber fills linkIndex (input).
     */
    public void setRowMetaIndex(RowMeta rowMeta) {
        this.index = rowMeta.getFieldIndex(this.getNumber(), true);
        this.linkIndex = rowMeta.getFieldIndex(this.getLinkNumber(), true);
    }
}
