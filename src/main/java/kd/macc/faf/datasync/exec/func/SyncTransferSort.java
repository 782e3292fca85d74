/*
 * Orders transfers so that each type "2" transfer comes after the transfers producing every one of
 * its source fields, keyed by field name in an insertion-ordered map. Type "2" transfers whose
 * sources are not all present yet are deferred to the next pass. All other types are placed on the
 * first pass in input order.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncTransferSort {

    private final LinkedHashMap<String, DataSyncTransfer> sortMap = new LinkedHashMap<>();

    public SyncTransferSort(List<DataSyncTransfer> dataTransfers) {
        LoopSort(dataTransfers, 0);
    }

    /**
     * Passes repeat on the deferred list until it is empty or a pass with loop above 10 has run,
     * giving at most 12 passes (loop 0 to 11). Anything still deferred after that is not in the
     * map and so is absent from getsort.
     */
    private void LoopSort(List<DataSyncTransfer> dataTransfers, int loop) {
        if (dataTransfers.isEmpty()) {
            return;
        }
        List<DataSyncTransfer> temp = new ArrayList<>();
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            if (Objects.equals(syncTransfer.getTransferType(), "1") || Objects.equals(syncTransfer.getTransferType(), "3")) {
                // A repeated field name replaces the earlier transfer but keeps the position of
                // the first insertion.
                sortMap.put(syncTransfer.getFieldName(), syncTransfer);
            } else if (Objects.equals(syncTransfer.getTransferType(), "2")) {
                List<String> sourceFields = syncTransfer.getSourceFields();
                boolean hasSource = true;
                for (String sourceField : sourceFields) {
                    if (!sortMap.containsKey(sourceField)) {
                        hasSource = false;
                        break;
                    }
                }
                if (hasSource) {
                    sortMap.put(syncTransfer.getFieldName(), syncTransfer);
                } else {
                    temp.add(syncTransfer);
                }
            } else {
                sortMap.put(syncTransfer.getFieldName(), syncTransfer);
            }
        }
        if (loop > 10) {
            return;
        }
        LoopSort(temp, loop + 1);
    }

    public List<DataSyncTransfer> getsort() {
        // Returns a fresh list in placement order, so callers can modify it without touching the
        // map.
        return new ArrayList<>(sortMap.values());
    }

}
