package kd.macc.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;

/**
 * 来源为合并报表的度量：其合并报表维度成员组合
 */
public class BcmSyncMeasure extends DataSync {

    private static final long serialVersionUID = 1L;

    public BcmSyncMeasure(DynamicObject measure) {
        super(measure);
    }

    public Map<String, String> getMembersMap() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    public Set<BcmApiFilter> getFilters() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }

    public Collection<String> getBcmDimensionNumbers() {
        throw new UnsupportedOperationException("TODO(issue6-bcm)");
    }
}
