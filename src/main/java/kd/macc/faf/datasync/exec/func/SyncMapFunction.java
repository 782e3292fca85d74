/*
 * Reshapes each source row into a new row laid out by a list of transfers. Column 0 is a freshly
 * generated global long "id", followed by one column per transfer in list order. The constructor
 * resolves every index once: each transfer's output slot, its source column (with the lookup name
 * adjusted), and, for types "2" and "4", the indexes of their listed source fields. map then runs
 * the transfers in SyncTransferSort order, so a type "2" transfer reading result columns runs
 * after the transfers that fill them.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.helper.BizVoucherHelper;

public class SyncMapFunction extends MapFunction {

    private static final long serialVersionUID = -6528044827391422282L;

    private final RowMeta resultRowMeta;

    private final List<DataSyncTransfer> dataTransfers;

    public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
        setSourceRowMeta(rowMeta);
        List<Field> list = new ArrayList<>(dataTransfers.size());
        list.add(new Field("id", DataType.LongType));
        // Slots start at 1 because "id" takes slot 0. For example, three transfers get output
        // indexes 1, 2 and 3.
        int index = list.size();
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            syncTransfer.setIndex(index++);
            list.add(new Field(syncTransfer.getFieldName(), syncTransfer.getDataType()));
            String sourceFieldName = syncTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                // Names carrying the prefix are looked up as "_entryid_" plus the name. Other
                // names with a flexfield are looked up as name, underscore, flexfield; for
                // example, "account" with flexfield "f1" becomes "account_f1".
                if (sourceFieldName.startsWith(BizVoucherHelper.PREFIX)) {
                    // 基础资料的录入值
                    sourceFieldName = "_entryid_" + sourceFieldName;
                } else {
                    String flexfield = syncTransfer.getFlexfield();
                    if (StringUtils.isNotEmpty(flexfield)) {
                        // 核算维度
                        sourceFieldName = sourceFieldName + "_" + flexfield;
                    }
                }
                syncTransfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(sourceFieldName, true));
                String sourceFieldTypePropName = syncTransfer.getSourceFieldTypePropName();
                if (StringUtils.isNotBlank(sourceFieldTypePropName)) {
                    syncTransfer.setSourceFieldTypePropNameIndex(rowMeta.getFieldIndex(sourceFieldTypePropName, true));
                }
            }
        }
        resultRowMeta = new RowMeta(list.toArray(new Field[0]));
        // 获取动态字段索引
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            if (!"2".equals(dataTransfer.getTransferType()) && !"4".equals(dataTransfer.getTransferType())) {
                continue;
            }
            List<String> sourceFields = dataTransfer.getSourceFields();
            RowMeta indexRowMeta ;
            // Type "4" resolves its source fields against the incoming row meta. Type "2" resolves
            // them against the result meta, that is, against other transfers' output columns.
            if ("4".equals(dataTransfer.getTransferType())) {
                indexRowMeta = rowMeta;
            }else{
                indexRowMeta = resultRowMeta;
            }
            List<Integer> indexs = sourceFields.stream().map(indexRowMeta::getFieldIndex).collect(Collectors.toList());
            dataTransfer.setSourceFieldsIndex(indexs);
        }
        // Output slots were fixed above in the original list order. Sorting changes only the order
        // in which transfers execute, not where they write.
        this.dataTransfers = new SyncTransferSort(dataTransfers).getsort();
    }

    @Override
    public RowX map(RowX row) {
        RowX resultRowX = new RowX(resultRowMeta.getFieldCount());
        // Every output row gets a new id, so rows produced from the same input never share one.
        resultRowX.set(0, DB.genGlobalLongId());
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            syncTransfer.transfer(row, resultRowX);
        }
        return resultRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

}
