/*
 * Describes one dimension whose base data can come from several entity classes. It records the
 * model field to fill, the entity expected there, and where the row's actual class type is read
 * from. In the standard entity task, infos with ifOriginalField true go through
 * FAFMultiClassDataFunction. The others are matched during relative fetching, by targetField
 * against a "$id" field, and their type column is renamed to itemClassTypeAlias. That alias column
 * is dropped before output.
 */
package kd.macc.faf.datasync.model;

import java.io.Serializable;

/**
 * 多类别基础资料维度：目标字段、期望的实体及行中实际类型所在列；类型不符的值清空
 */
public class MultiClassDimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String targetField;

    private final String targetFieldEntity;

    private final String itemClassTypeAlias;

    private final String itemClassTypeField;

    private final String entityNumber;

    private final boolean ifOriginalField;

    /**
     * -1 means the position has not been resolved yet.
     */
    private int aliasIndex = -1;

    public MultiClassDimensionInfo(String targetField, String targetFieldEntity, String itemClassTypeAlias,
        String itemClassTypeField, String entityNumber, boolean ifOriginalField) {
        this.targetField = targetField;
        this.targetFieldEntity = targetFieldEntity;
        this.itemClassTypeAlias = itemClassTypeAlias;
        this.itemClassTypeField = itemClassTypeField;
        this.entityNumber = entityNumber;
        this.ifOriginalField = ifOriginalField;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getTargetFieldEntity() {
        return targetFieldEntity;
    }

    public String getItemClassTypeAlias() {
        return itemClassTypeAlias;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isIfOriginalField() {
        return ifOriginalField;
    }

    public int getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(int aliasIndex) {
        this.aliasIndex = aliasIndex;
    }
}
