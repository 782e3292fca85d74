/*
 * Represents a measure sourced from the consolidation report. The constructor loads its member
 * combination from faf_cmmeasuremapping as a map from dimension number to member. getFilters turns
 * that map into one single-member filter per dimension, and getBcmDimensionNumbers exposes the
 * mapped dimensions. Construction fails when the mapping is empty.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.ext.BCMMemberScopeEnum;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;

/**
 * 来源为合并报表的度量：其合并报表维度成员组合（faf_cmmeasuremapping，每个合并报表维度一个成员）
 */
public class BcmSyncMeasure extends DataSync {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> membersMap = new HashMap<>();

    public BcmSyncMeasure(DynamicObject measure) {
        super(measure);
        QFilter filter = new QFilter("measure", "=", measure.getPkValue());
        for (DynamicObject row : QueryServiceHelper.query("faf_cmmeasuremapping", "cmdimnumber,cmmember", filter.toArray())) {
            // A later row with the same cmdimnumber overwrites the earlier member, so each
            // dimension keeps exactly one member.
            membersMap.put(row.getString("cmdimnumber"), row.getString("cmmember"));
        }
        // 没有成员组合的度量分不出自己的数据行
        if (membersMap.isEmpty()) {
            // The message uses number, the measure number held by the superclass.
            throw new KDBizException(ResManager.loadKDString("度量（%s）没有配置合并报表成员映射。", "BcmSyncMeasure_0",
                "macc-faf-business", number));
        }
    }

    public Map<String, String> getMembersMap() {
        return membersMap;
    }

    /**
     * 每个维度一个仅取成员自己的过滤
     */
    public Set<BcmApiFilter> getFilters() {
        Set<BcmApiFilter> filters = new HashSet<>();
        membersMap.forEach((dimNumber, member) -> {
            // Every filter uses scope SCOPE_10 and holds just this member.
            BcmApiFilter filter = new BcmApiFilter(dimNumber, BCMMemberScopeEnum.SCOPE_10.getCode());
            filter.getVal().add(member);
            filters.add(filter);
        });
        return filters;
    }

    public Collection<String> getBcmDimensionNumbers() {
        // The key set is a live view of membersMap, not a copy.
        return membersMap.keySet();
    }
}
