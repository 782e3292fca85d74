/*
 * Describes one lookup join from a field of a left dataset to a field of another entity. It
 * records which right-side fields to bring in, further sub-link fields that are only queried,
 * filters on the right side, and optional fields to group and order by. The select string lists
 * the right key first, then the link fields, then the sub-link fields. FAFJoinLinkFunction reads
 * the right row in exactly that order. Brought-in fields are renamed with the left field as
 * prefix.
 */
package kd.macc.faf.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.orm.query.QFilter;

/**
 * 关联信息：左表字段关联右表（实体）字段，带出右表的关联字段。<br/>
 * 带出的字段在结果中命名为“左表字段_关联字段”。
 */
public class FAFJoinLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;

    private String leftField;

    private String rightField;

    /**
     * Insertion order matters here: it fixes both the select column order and the result column
     * order. Adding the same field again keeps its first position and only replaces its type.
     */
    private final Map<String, DataType> linkFields = new LinkedHashMap<>();

    /**
     * Queried after the link fields but never copied by FAFJoinLinkFunction, which reads only
     * linkFields.size() columns after the key.
     */
    private final Map<String, DataType> subLinkFields = new LinkedHashMap<>();

    private final List<QFilter> qfilters = new ArrayList<>();

    private String replaceGroupField;

    private String orderField;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public void addLinkField(String field, DataType dataType) {
        linkFields.put(field, dataType);
    }

    public Map<String, DataType> getLinkFields() {
        return linkFields;
    }

    public void addSubLinkField(String field, DataType dataType) {
        subLinkFields.put(field, dataType);
    }

    public Map<String, DataType> getSubLinkFields() {
        return subLinkFields;
    }

    /**
     * 带出字段在关联结果中的名称
     */
    public String getLinkFieldName(String linkField) {
        // With leftField "material" and linkField "group" this gives "material_group". Names are
        // unique only per left field, so two links on the same left field that bring in the same
        // field name produce the same column name.
        return leftField + "_" + linkField;
    }

    /**
     * 分组时以该带出字段替换左表字段
     */
    public void replaceGroupField(String linkField) {
        this.replaceGroupField = linkField;
    }

    public String getReplaceGroupField() {
        return getLinkFieldName(replaceGroupField);
    }

    /**
     * 组内按该带出字段排序
     */
    public void orderField(String linkField) {
        this.orderField = linkField;
    }

    public String getOrderField() {
        return getLinkFieldName(orderField);
    }

    /**
     * 追加右表过滤条件
     */
    public void addQfilter(QFilter qfilter) {
        qfilters.add(qfilter);
    }

    public QFilter[] getQfilters() {
        // Returns a new array on each call, so changing it does not change the stored filters.
        return qfilters.toArray(new QFilter[0]);
    }

    /**
     * 右表查询字段：关联字段及带出字段
     */
    public String getSelectFields() {
        // For example, rightField "id", link fields "number" and "name", and sub-link field
        // "parent" give "id,number,name,parent".
        List<String> fields = new ArrayList<>();
        fields.add(rightField);
        fields.addAll(linkFields.keySet());
        fields.addAll(subLinkFields.keySet());
        return String.join(",", fields);
    }
}
