/*
 * Carries what the summary reduce function needs to compute cumulative measures. It holds the
 * field lists that the function resolves to column indexes, and the calculated measures with their
 * linked measures and scope period properties. It also holds the join-link field names and the
 * selected periods used to fill gaps. Callers fill it before the function is built.
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.faf.algox.FAFJoinLinkInfo;

/**
 * 汇总计算度量的参数：字段布局、计算度量及其关联度量、累计范围（年度或季度）、关联的期间信息
 */
public class FAFSummaryCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 计算度量在字段中的起始位置
     */
    private final int calculateStartIndex;

    /**
     * The list is stored as passed, not copied, and is null until it is set.
     */
    private List<String> fields;

    private List<String> dimensionFields;

    /**
     * Each name is resolved in the total row meta, and these columns are set to zero on filled-in
     * rows.
     */
    private List<String> measureFields;

    /**
     * The order matters, because the reduce function builds its calculate, link and scope index
     * arrays from this list in this order.
     */
    private final List<String> calculateMeasures = new ArrayList<>();

    /**
     * 计算度量 -> 累计范围的期间属性（periodyear 或 periodquarter）
     */
    private final Map<String, String> refDimensionProps = new HashMap<>();

    /**
     * 计算度量 -> 关联度量
     */
    private final Map<String, String> linkMeasures = new HashMap<>();

    /**
     * Supplies the join field names: the period key, the order field, the year field and the
     * linked period properties.
     */
    private FAFJoinLinkInfo link;

    /**
     * 所选期间，键为“年度_期间号”
     */
    private Map<String, FAFBdPeriodInfo> bdPeriodMap;

    public FAFSummaryCalculateDTO(int calculateStartIndex) {
        this.calculateStartIndex = calculateStartIndex;
    }

    public int getCalculateStartIndex() {
        return calculateStartIndex;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getDimensionFields() {
        return dimensionFields;
    }

    public void setDimensionFields(List<String> dimensionFields) {
        this.dimensionFields = dimensionFields;
    }

    public List<String> getMeasureFields() {
        return measureFields;
    }

    public void setMeasureFields(List<String> measureFields) {
        this.measureFields = measureFields;
    }

    public List<String> getCalculateMeasures() {
        return calculateMeasures;
    }

    public void addCalculateMeasure(String measure) {
        calculateMeasures.add(measure);
    }

    public Map<String, String> getRefDimensionProps() {
        return refDimensionProps;
    }

    public void addRefDimensionProp(String measure, String periodProp) {
        // A second call for the same measure replaces its property.
        refDimensionProps.put(measure, periodProp);
    }

    public Map<String, String> getLinkMeasures() {
        return linkMeasures;
    }

    public void addLinkMeasure(String measure, String linkMeasure) {
        linkMeasures.put(measure, linkMeasure);
    }

    public FAFJoinLinkInfo getLink() {
        return link;
    }

    public void setLink(FAFJoinLinkInfo link) {
        this.link = link;
    }

    public Map<String, FAFBdPeriodInfo> getBdPeriodMap() {
        return bdPeriodMap;
    }

    public void setBdPeriodMap(Map<String, FAFBdPeriodInfo> bdPeriodMap) {
        this.bdPeriodMap = bdPeriodMap;
    }
}
