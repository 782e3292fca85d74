/*
 * Builds the multidimensional extraction request for a data sync scheme. It loads the scheme and
 * its data source, and returns null unless the source is EPM or a non-syncing BCM source. It then
 * resolves the cube, maps scheme dimensions and measures to cube members and collects member
 * filters. The org and period dimensions must both be mapped, and the given org and period id sets
 * are passed into the result as given.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;
import kd.macc.faf.datasync.exec.impl.BcmSyncMeasure;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 取数方案工具
 */
public final class FAFSyncDataSchemeHelper {

    private FAFSyncDataSchemeHelper() {
    }

    /**
     * 多维数据方案（EPM，非同步的合并报表）的取数参数，不是多维数据方案时为 null。
     * 多维模型为数据源参数 system 的合并报表模型；模型维度按 faf_cmdimmapping、度量按 faf_cmmeasuremapping 对应；
     * 数据源的取数范围（entryentityfilterapi）为成员过滤。没有多维模型或组织、期间未对应时抛出异常
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(long schemeId, Set<Long> orgIds, Set<Long> periodIds) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "pa_syncdataschema");
        long sourceId = scheme.getLong("datasource_id");
        // A zero datasource_id means no source, which leads to a null return below.
        DynamicObject source = sourceId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(sourceId, "pa_datasourceconfig");
        DataSourceTypeEnum type = source == null ? null : DataSourceTypeEnum.getEnum(source.getString("datasource_type"));
        // Continues only for EPM, or for BCM with synctype false. BCM with synctype true, any
        // other type, or no source at all returns null, so source is non-null past here.
        if (type != DataSourceTypeEnum.EPM && (type != DataSourceTypeEnum.BCM || source.getBoolean("synctype"))) {
            return null;
        }
        String setting = source.getString("paramsrc_tag");
        // The cube id is the system entry of the JSON in paramsrc_tag; an empty tag gives no cube
        // and so the exception below.
        Object cubeId = StringUtils.isEmpty(setting) ? null : SerializationUtils.fromJsonString(setting, Map.class).get("system");
        DynamicObject cube = cubeId == null ? null : QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", cubeId).toArray());
        if (cube == null) {
            throw new KDBizException(ResManager.loadKDString("数据源（%s）没有配置多维模型。", "FAFSyncDataSchemeHelper_0",
                    "macc-faf-business", source.getString("number")));
        }
        Map<Long, DynamicObject> modelDimensions = new LinkedHashMap<>();
        // Keyed by dimension id in entry order; a dimension listed twice keeps one entry.
        scheme.getDynamicObjectCollection("dimensionmapentry").forEach(entry -> {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            modelDimensions.put(dimension.getLong("id"), dimension);
        });
        List<BcmSyncDimension> dimensions = new ArrayList<>();
        // Only mappings for this scheme's dimensions within the resolved cube are read; each
        // mapping row yields one sync dimension carrying its cube dimension number.
        QFilter filter = new QFilter("dimension", "in", modelDimensions.keySet()).and("cmmodel", "=", cubeId);
        for (DynamicObject row : QueryServiceHelper.query("faf_cmdimmapping", "dimension,cmdimnumber", filter.toArray())) {
            BcmSyncDimension dimension = new BcmSyncDimension(modelDimensions.get(row.getLong("dimension")));
            dimension.setSourceNumber(row.getString("cmdimnumber"));
            dimensions.add(dimension);
        }
        DataSyncModel model = BusinessDynamicObjectFactory.createDataSyncModel(scheme.getLong("analysismodel_id"));
        // Org and period are picked from the mapped dimensions by matching the model's org and
        // period numbers; the first match wins and a missing one aborts.
        BcmSyncDimension org = dimensions.stream().filter(d -> d.getNumber().equals(model.getOrgNumber())).findFirst()
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("必要维度“组织”没有配置映射关系", "BcmSyncSchema_0", "macc-faf-business")));
        BcmSyncDimension period = dimensions.stream().filter(d -> d.getNumber().equals(model.getPeriodNumber())).findFirst()
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系", "BcmSyncSchema_1", "macc-faf-business")));
        Map<Map<String, String>, String> measureMap = new LinkedHashMap<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection("measuremapentry")) {
            BcmSyncMeasure measure = new BcmSyncMeasure(entry.getDynamicObject("measure"));
            // Measures with an equal member map collide, so the later entry replaces the earlier
            // one's number.
            measureMap.put(measure.getMembersMap(), measure.getNumber());
        }
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        for (DynamicObject entry : source.getDynamicObjectCollection("entryentityfilterapi")) {
            if (StringUtils.isNotEmpty(entry.getString("textfilter_tag"))) {
                for (MemberScope member : SerializationUtils.fromJsonString(entry.getString("textfilter_tag"), DimensionFetchScope.class).getMembers()) {
                    // Members are grouped by cube dimension number in a sorted set, so entries for
                    // the same dimension merge and a repeated member appears once; entries with an
                    // empty textfilter_tag add nothing.
                    filters.computeIfAbsent(entry.getString("bcmdimension.number"), key -> new TreeSet<>()).add(member.getNumber());
                }
            }
        }
        return new OlapDataExtractingDTO(scheme.getString("number"), cube.getString("number"),
                BusinessDynamicObjectFactory.createDataSource(source).getEntityNumber(), dimensions, org, period, measureMap, filters, orgIds, periodIds);
    }
}
