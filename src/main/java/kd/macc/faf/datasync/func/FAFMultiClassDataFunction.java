/*
 * Clears multi-class target fields on rows whose item-class-type column does not hold the entity
 * each dimension expects, and leaves every other column as it was. The constructor keeps only
 * dimensions flagged as original fields and caches each alias column index once. map edits the row
 * in place and returns it with the unchanged source layout.
 */
package kd.macc.faf.datasync.func;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * 多类型转行函数
 *
 */
public class FAFMultiClassDataFunction extends MapFunction {

    private static final long serialVersionUID = 4604398141378988670L;

    private final RowMeta rowMeta;

    private List<MultiClassDimensionInfo> multiClassDimensionInfoList;

    public FAFMultiClassDataFunction(RowMeta rowMeta, List<MultiClassDimensionInfo> multiClassDimensionInfoList) {
        this.rowMeta = rowMeta;
        // Filtering keeps the same object references, so setAliasIndex below also writes into the
        // objects held by the caller's list.
        this.multiClassDimensionInfoList = multiClassDimensionInfoList.stream().filter(MultiClassDimensionInfo::isIfOriginalField).collect(Collectors.toList());
        for(MultiClassDimensionInfo multiClassDimensionInfo : this.multiClassDimensionInfoList) {
            multiClassDimensionInfo.setAliasIndex(rowMeta.getFieldIndex(multiClassDimensionInfo.getItemClassTypeAlias(),true));   //行转列字段FieldIndex Cache
        }
    }

    @Override
    public RowX map(RowX rowX) {
        if(multiClassDimensionInfoList != null) {
            for(MultiClassDimensionInfo multiClassDimensionInfo : multiClassDimensionInfoList) {
                // equals is called on the expected entity, so a null class-type value counts as a
                // mismatch and the target is cleared.
                if(!multiClassDimensionInfo.getTargetFieldEntity().equals(rowX.getString(multiClassDimensionInfo.getAliasIndex())))
                    FAFDataSyncUtil.setRowXValue(rowX, multiClassDimensionInfo.getTargetField(), null, rowMeta);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
