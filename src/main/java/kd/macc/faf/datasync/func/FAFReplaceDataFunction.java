/*
 * Copies one source column into a target column whose name is the given target with its last three
 * characters dropped. When a multi-class dimension is given, it then clears that target on rows
 * whose class-type column does not equal the expected entity. Rows are changed in place and the
 * layout stays the same.
 */
package kd.macc.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * 将源字段的值写入目标字段（目标字段名去掉末尾3个字符），类型不匹配时清空目标字段
 *
 */
public class FAFReplaceDataFunction extends MapFunction {

    private static final long serialVersionUID = 8327709209776402281L;

    private final Integer sourceFieldIndex;

    private String targetField;

    private final RowMeta rowMeta;

    private MultiClassDimensionInfo multiClassInfo;


    public FAFReplaceDataFunction(String sourceField, String targetField, RowMeta rowMeta, MultiClassDimensionInfo multiClassInfo) {
        this.sourceFieldIndex = rowMeta.getFieldIndex(sourceField,false);
        // Example: "abcdef" becomes "abc"; a name of three characters or fewer leaves targetField
        // null, and map then skips the copy.
        if (targetField.length() > 3) {
            this.targetField = targetField.substring(0, targetField.length() - 3);
        }
        this.rowMeta = rowMeta;
        if(multiClassInfo != null) {
            this.multiClassInfo = multiClassInfo;
            // The alias index is stored on the passed info object, which the caller still holds.
            this.multiClassInfo.setAliasIndex(rowMeta.getFieldIndex(multiClassInfo.getItemClassTypeAlias()));
        }
    }

    @Override
    public RowX map(RowX rowX) {
        // An index of -1 means the source column is absent, so only the optional clearing below
        // runs.
        if (sourceFieldIndex != -1 && targetField != null) {
            FAFDataSyncUtil.setRowXValue(rowX, targetField, rowX.get(sourceFieldIndex), rowMeta);
        }
        if(multiClassInfo != null && !multiClassInfo.getTargetFieldEntity().equals(rowX.getString(multiClassInfo.getAliasIndex())))
            FAFDataSyncUtil.setRowXValue(rowX, targetField, null, rowMeta);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
