/*
 * Holds a model dimension mapped to a consolidation-report dimension. It adds to the base
 * dimension a cmmodel id, plus sDimensionId and sDimensionEntityname. These are plain fields that
 * stay null until set.
 */
package kd.macc.faf.datasync.exec.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;

/**
 * 映射到合并报表维度的模型维度
 */
public class BcmSyncDimension extends DataSyncDimension {

    private static final long serialVersionUID = 1L;

    private Long cmmodel;

    private Long sDimensionId;

    private String sDimensionEntityname;

    public BcmSyncDimension(DynamicObject dimension) {
        super(dimension);
    }

    public Long getCmmodel() {
        return cmmodel;
    }

    public void setCmmodel(Long cmmodel) {
        this.cmmodel = cmmodel;
    }

    public Long getsDimensionId() {
        return sDimensionId;
    }

    public void setsDimensionId(Long sDimensionId) {
        this.sDimensionId = sDimensionId;
    }

    public String getsDimensionEntityname() {
        return sDimensionEntityname;
    }

    public void setsDimensionEntityname(String sDimensionEntityname) {
        this.sDimensionEntityname = sDimensionEntityname;
    }
}
