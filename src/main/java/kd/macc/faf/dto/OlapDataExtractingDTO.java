/*
 * Holds the parameters for pulling data from a multidimensional cube and, once
 * buildExtractingValues has run, the members to fetch for each cube dimension. The builder first
 * copies the filters into members. It then adds every dimension and member pair found in the
 * measureMap keys. Last, it resolves the selected org and period ids to source members through
 * NoEntitySyncSchema.sourceMembers and checks each against OlapServer.members for the cube;
 * numbers the cube lacks go to unrelated. hasExtractingValues, getMembers and getUnrelated read
 * what the builder fills, so call them after it.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.stubs.olap.OlapServer;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;
import kd.macc.faf.datasync.exec.impl.NoEntitySyncSchema;

/**
 * 多维数据（EPM、合并报表）取数参数：多维模型、模型维度对应的多维维度、度量的成员组合，
 * buildExtractingValues 后为各多维维度要取的成员
 */
public class OlapDataExtractingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String schemeName;
    private final String cube;
    private final String sourceFormId;
    private final List<BcmSyncDimension> dimensions;
    private final BcmSyncDimension orgDimension;
    private final BcmSyncDimension periodDimension;
    private final Map<Map<String, String>, String> measureMap;
    private final Map<String, Set<String>> filters;
    private final Set<Long> orgIds;
    private final Set<Long> periodIds;
    /**
     * Cube dimension number mapped to its member numbers; the LinkedHashMap keeps the order in
     * which each dimension was first put, and each TreeSet keeps its members sorted and without
     * duplicates.
     */
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private final List<String> unrelated = new ArrayList<>();

    public OlapDataExtractingDTO(String schemeName, String cube, String sourceFormId, List<BcmSyncDimension> dimensions,
                                 BcmSyncDimension orgDimension, BcmSyncDimension periodDimension, Map<Map<String, String>, String> measureMap,
                                 Map<String, Set<String>> filters, Set<Long> orgIds, Set<Long> periodIds) {
        this.schemeName = schemeName;
        this.cube = cube;
        this.sourceFormId = sourceFormId;
        this.dimensions = dimensions;
        this.orgDimension = orgDimension;
        this.periodDimension = periodDimension;
        this.measureMap = measureMap;
        this.filters = filters;
        // A null id set becomes an empty one, so relate can call isEmpty without a null check;
        // that dimension then ends up with an empty member set.
        this.orgIds = orgIds == null ? Set.of() : orgIds;
        this.periodIds = periodIds == null ? Set.of() : periodIds;
    }

    /**
     * 要取的成员：数据源的取数范围、度量成员组合的成员，及所选组织、期间中多维模型有的成员（同合并报表的映射，
     * 见 NoEntitySyncSchema.sourceMembers）；多维模型没有的记为未对应
     */
    public void buildExtractingValues() {
        // Clearing first lets the method be called again: the second call rebuilds from scratch
        // instead of merging into the earlier result.
        members.clear();
        unrelated.clear();
        // Each filter list is copied into a new sorted set, so duplicates collapse and later
        // addMember calls never write into the caller's collection.
        filters.forEach((dimension, list) -> members.put(dimension, new TreeSet<>(list)));
        // Each measureMap key is a dimension-to-member combination, and every pair in it is added;
        // for example {account=A1, item=X} adds A1 under account and X under item.
        measureMap.keySet().forEach(combination -> combination.forEach(this::addMember));
        // Org is resolved before period; each relate call replaces that dimension's entry, so any
        // members that filters or measure combinations gave it are dropped.
        relate(orgDimension, orgIds);
        relate(periodDimension, periodIds);
    }

    /**
     * Resolves the selected ids of one model dimension to source members, then checks the value
     * each one has under the cube dimension number against the cube's own member list.
     */
    private void relate(BcmSyncDimension dimension, Set<Long> ids) {
        String cubeDimension = dimension.getSourceNumber();
        members.put(cubeDimension, new TreeSet<>());
        // No ids leaves the entry as an empty set, which makes hasExtractingValues return false,
        // and skips the server call.
        if (ids.isEmpty()) {
            return;
        }
        // Fetched once per dimension and reused for every source member in the loop below.
        Set<String> cubeMembers = OlapServer.members(cube, cubeDimension);
        for (Map<String, Object> sourceMember : NoEntitySyncSchema.sourceMembers(dimension, ids)) {
            String number = (String) sourceMember.get(cubeDimension);
            // When the cube lacks the number, it is recorded as unrelated and none of that source
            // member's entries are added; unrelated is a list, so the same number can appear more
            // than once.
            if (!cubeMembers.contains(number)) {
                unrelated.add(number);
            } else {
                // Every entry of a matching source member is added under its own dimension; values
                // are cast to String, so a non-String value throws ClassCastException.
                sourceMember.forEach((memberDimension, member) -> addMember(memberDimension, (String) member));
            }
        }
    }

    private void addMember(String dimension, String member) {
        // Creates the sorted set the first time a dimension is seen.
        members.computeIfAbsent(dimension, key -> new TreeSet<>()).add(member);
    }

    /**
     * 有要取的组织、期间成员及度量
     */
    public boolean hasExtractingValues() {
        // measureMap is checked first, so with no measures this returns false without reading
        // members; otherwise the org and period entries are read and must already exist, which
        // holds only after buildExtractingValues.
        return !measureMap.isEmpty() && !members.get(orgDimension.getSourceNumber()).isEmpty()
                && !members.get(periodDimension.getSourceNumber()).isEmpty();
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getCube() {
        return cube;
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public List<BcmSyncDimension> getDimensions() {
        return dimensions;
    }

    public BcmSyncDimension getOrgDimension() {
        return orgDimension;
    }

    public Map<Map<String, String>, String> getMeasureMap() {
        return measureMap;
    }

    /**
     * 多维维度编码 -> 要取的成员
     */
    public Map<String, Set<String>> getMembers() {
        return members;
    }

    /**
     * 所选组织、期间中多维模型没有成员的编码
     */
    public List<String> getUnrelated() {
        return unrelated;
    }
}
