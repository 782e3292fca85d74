/*
 * Sync schema that reads its data through BCM API requests. At construction, it keeps the mapped
 * dimensions whose systemsource is "2", loads each one's BCM mapping row from faf_cmdimmapping,
 * and keeps the measures whose systemsource is also "2". getInputs builds one input group for each
 * combination of organisation, period and scenario, with one BCMCustomizedInput per measure whose
 * request validates. The source row meta has a string column per imported dimension, a string
 * column per dimension referenced by measures, and a decimal _faf_FMoney column. The exec class
 * uses the source-number maps to pivot the rows and convert them to ids.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.ext.BCMMemberScopeEnum;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.input.bcm.BCMCustomizedInput;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiRequest;

public class BcmSyncSchema extends NoEntitySyncSchema<BcmDataSource> {

    private static final long serialVersionUID = -2294932806082469384L;

    private final List<BcmSyncDimension> bcmDimensions = new ArrayList<>();

    private final List<BcmSyncMeasure> bcmMeasures = new ArrayList<>();

    public BcmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
        initRefInfo();
    }

    /***
     * 读取来源系统为2的维度映射及度量
     */
    private void initRefInfo() {
        // Keyed by dimension pk. toMap throws IllegalStateException if the same dimension appears
        // in two mapping entries.
        Map<Object, DynamicObject> collect = getDimensionMapEntry()
                .stream().map(entry -> entry.getDynamicObject("dimension"))
                .filter(dimension -> StringUtils.equals("2", dimension.getString("systemsource")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, d -> d));
        QFilter qfilter = new QFilter("dimension", "in", collect.keySet());
        try (DataSet dataSet = ORM.create().queryDataSet("BcmSyncDimension.new", "faf_cmdimmapping"
                , "dimension,cmmodel,cmdimension,cmdimnumber,membermodel", qfilter.toArray())) {
            for (Row next : dataSet) {
                Object pkvalue = next.get("dimension");
                DynamicObject dimension = collect.get(pkvalue);
                BcmSyncDimension syncDimension = new BcmSyncDimension(dimension);
                syncDimension.setSourceNumber(next.getString("cmdimnumber"));
                syncDimension.setCmmodel(next.getLong("cmmodel"));
                syncDimension.setsDimensionId(next.getLong("cmdimension"));
                syncDimension.setsDimensionEntityname(next.getString("membermodel"));
                bcmDimensions.add(syncDimension);
            }
        }
        // Compares the number of mapping rows read with the number of selected dimensions. A
        // dimension with no mapping row, or with an extra one, changes the count and makes
        // construction fail.
        if (bcmDimensions.size() != collect.size()) {
            throw new KDBizException("import dimension setting not match size.");
        }
        for (DynamicObject entry : getMeasureMapEntry()) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (StringUtils.equals("2", measure.getString("systemsource"))) {
                bcmMeasures.add(new BcmSyncMeasure(measure));
            }
        }
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Keyed by dimension number. A duplicate number makes toMap throw.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSync::getNumber, d -> d));
    }

    public String[] getImportDimionsions() {
        return bcmDimensions.stream().map(DataSyncDimension::getSourceNumber).toArray(String[]::new);
    }

    public Map<String, BcmSyncDimension> getImportDimionsionMap() {
        // Keyed by the BCM source number (cmdimnumber) that the pipeline groups on. Two dimensions
        // mapped to the same source number make toMap throw.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSyncDimension::getSourceNumber, o -> o));
    }

    public Map<Map<String, String>, String> getImportMeasureMap() {
        // Each measure's member map becomes the key for its number. Two measures with equal member
        // maps make toMap throw.
        return bcmMeasures.stream().collect(Collectors.toMap(BcmSyncMeasure::getMembersMap, DataSync::getNumber));
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<List<Input>> inputList = new ArrayList<>();
        // 按组织、期间、场景，循环同步
        List<Object> entityList = mappingOrgParams(params.getOrgIdSet());
        List<Map<String, Object>> periodList = mappingPeriodParams(params.getPeriodIdSet());
        List<String> scenarioMembers = getDataSource().getScenarioMembers();
        for (Object entity : entityList) {
            for (Map<String, Object> period : periodList) {
                for (String scenarioMember : scenarioMembers) {
                    // A group is added even when it is empty, which happens when the entity is
                    // null or no request validates.
                    List<Input> inputs = new ArrayList<>();
                    for (BcmSyncMeasure bcmMeasure : bcmMeasures) {
                        BcmApiRequest request = new BcmApiRequest();
                        request.setDataSourceNumber(getDataSource().getNumber());
                        request.setModelNum(getDataSource().getModelNum());
                        Map<String, String> fixDim = new LinkedHashMap<>(4);
                        fixDim.put("Year", String.valueOf(period.get("Year")));
                        fixDim.put("Period", String.valueOf(period.get("Period")));
                        fixDim.put("Scenario", scenarioMember);
                        request.setFixDim(fixDim);
                        BcmApiFilter entityFilter = new BcmApiFilter("Entity", BCMMemberScopeEnum.SCOPE_10.getCode());
                        // The check comes after the request is built, so a null entity skips every
                        // measure and leaves the group empty.
                        if (entity == null) {
                            continue;
                        }
                        entityFilter.getVal().add(String.valueOf(entity));
                        request.getFilters().add(entityFilter);
                        // Measure filters come first. A data-source filter is appended only when
                        // the measure's set does not already contain an equal filter.
                        request.getFilters().addAll(getSchemaFilters(bcmMeasure));
                        // A request that fails validation is dropped silently and yields no input.
                        if (request.valid()) {
                            inputs.add(new BCMCustomizedInput(getSourceRowMeta(), request));
                        }
                    }
                    inputList.add(inputs);
                }
            }
        }
        return inputList;
    }


    /**
     * 组织维度映射
     *
     * @param orgIdSet 组织
     * @return 组织
     */
    private List<Object> mappingOrgParams(Set<Long> orgIdSet) {
        String fieldNumber = syncModel.getOrgNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, orgIdSet);
        if (mapList != null) {
            // Takes the "Entity" value from each mapped row. distinct keeps one entry when several
            // org ids map to the same member.
            return mapList.stream().map(stringMap -> stringMap.get("Entity")).distinct().collect(Collectors.toList());
        }
        // A null mapping result means the org dimension has no mapping configured, so the sync
        // cannot proceed.
        throw new KDBizException(ResManager.loadKDString("必要维度“组织”没有配置映射关系", "BcmSyncSchema_0", "macc-faf-business"));
    }

    /**
     * 期间维度映射
     *
     * @param periodIdSet 期间
     * @return 期间
     */
    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        if (mapList != null) {
            return mapList;
        }
        throw new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系", "BcmSyncSchema_1", "macc-faf-business"));

    }


    private List<BcmApiFilter> getSchemaFilters(BcmSyncMeasure bcmMeasure) {
        Set<BcmApiFilter> measureFilters = bcmMeasure.getFilters();
        ArrayList<BcmApiFilter> list = new ArrayList<>(measureFilters);
        List<BcmApiFilter> datasourcefilters = getDataSource().getFilters();
        for (BcmApiFilter datasourcefilter : datasourcefilters) {
            if (!measureFilters.contains(datasourcefilter)) {
                list.add(datasourcefilter);
            }
        }
        return list;
    }

    private RowMeta getSourceRowMeta() {
        // Built lazily on first use and then reused for every input.
        if (sourceRowMeta == null) {
            generatorSourceRowMeta();
        }
        return sourceRowMeta;
    }

    private void generatorSourceRowMeta() {
        List<Field> list = new ArrayList<>(bcmDimensions.size() + bcmMeasures.size() + 1);
        for (BcmSyncDimension bcmDimension : bcmDimensions) {
            list.add(new Field(bcmDimension.getSourceNumber(), DataType.StringType));
        }
        // 度量涉及的维度
        Set<String> collect = bcmMeasures.stream().flatMap(bcmSyncMeasure -> bcmSyncMeasure.getBcmDimensionNumbers().stream()).collect(Collectors.toSet());
        for (String bcmDimensionNumber : collect) {
            list.add(new Field(bcmDimensionNumber, DataType.StringType));
        }
        // The amount column is always placed last, after all dimension columns.
        list.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        sourceRowMeta = new RowMeta(list.toArray(new Field[0]));
    }

    /**
     * 全量/增量
     */
    public boolean getSynctype() {
        // Reads the schema's synctype flag, which the existing comment describes as the
        // full/incremental choice.
        return getDynamic().getBoolean("synctype");
    }


}
