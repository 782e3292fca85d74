/*
 * Turns the filter of a report query on an analysis model into what is needed to query that
 * model's data table: the entity name, the select list and the filters. buildOf reads the analysis
 * system, model and data type from the filter and loads the model from cache. For each dimension
 * it records the sub-field columns, and it also records the measure numbers.
 * getQueryTableEntityNumber, getQueryFieldsInfo and getQueryFilter then read that state.
 * getQueryFilter also loads the model's necessary dimensions lazily through
 * getNecessaryDimensionOfModel, so buildOf must run first.
 */
package kd.macc.faf.dataquery.dto;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * @Description 数据查询使用的分析模型对象
 */
public class FAFDataQueryModelDTO {

    private Long anaSystemId;
    private Long anaModelId;
    private String tableNumber;

    /**
     * Cache of the model's necessary dimensions, keyed by necessity such as PERIOD or ORG, filled
     * on the first call to getNecessaryDimensionOfModel.
     */
    Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap;
    // 模型维度编码-维度字段映射
    private Map<String, List<String>> dimensionNumberFieldNumbersMap;
    /**
     * For each dimension number, the names split from field_name. Blank pieces are kept here but
     * are dropped from the number list, so the two lists need not line up index by index.
     */
    private Map<String, List<String>> dimensionNumberFieldNamesMap;
    /**
     * Measure numbers in measure_entry order, appended last to the select list.
     */
    private List<String> measureNumbers;
    // 查询条件
    private ReportQueryParam queryParam;
    // 数据查询类型
    private DataQueryTypeEnum dataQueryTypeEnum;

    /**
     * Instances come only from buildOf.
     */
    private FAFDataQueryModelDTO() {

    }

    public static FAFDataQueryModelDTO buildOf(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        long anaSystemId = 0L;
        // A missing item, or one with no value, leaves the id at 0.
        FilterItemInfo anaSystemItem = filterInfo.getFilterItem("anasystem");
        if (anaSystemItem != null && anaSystemItem.getValue() != null) {
            anaSystemId = ((DynamicObject) anaSystemItem.getValue()).getLong("id");
        }
        long anaModelId = 0L;
        FilterItemInfo anaModelItem = filterInfo.getFilterItem("anamodel");
        if (anaModelItem != null && anaModelItem.getValue() != null) {
            anaModelId = ((DynamicObject) anaModelItem.getValue()).getLong("id");
        }
        String dataType = null;
        FilterItemInfo dataTypeItem = filterInfo.getFilterItem("datatype");
        if (dataTypeItem != null) {
            // dataType stays null when the filter has no datatype item.
            dataType = (String) filterInfo.getFilterItem("datatype").getValue();
        }
        // 加载分析模型
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
        // Insertion order follows the model's dimension entries, so getQueryFieldsInfo selects the
        // dimension columns in that same order.
        Map<String, List<String>> dimensionNumberFieldNumbersMap = new LinkedHashMap<>();
        Map<String, List<String>> dimensionNumberFieldNamesMap = new LinkedHashMap<>();
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
            String dimensionNumber = dimension.getString("number");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // 需要查询的字段
            List<String> fieldNumberList = new ArrayList<>(8);
            List<String> fieldNameList = new ArrayList<>(8);
            // Only base-data and assistant-data dimensions get sub-fields. Every other type keeps
            // an empty list, so getQueryFieldsInfo selects the bare dimension column.
            if (DimensionTypeEnum.DATABASE == dimensionTypeEnum || DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
                // Example: field_number_tag "number,,name" becomes ["number", "name"], because
                // blank pieces are filtered out.
                fieldNumberList = Stream.of(dimensionEntry.getString("field_number_tag").split(","))
                        .filter(StringUtils::isNotBlank).collect(Collectors.toList());
                fieldNameList = Stream.of(dimensionEntry.getString("field_name").split(","))
                        .collect(Collectors.toList());
            }
            dimensionNumberFieldNumbersMap.put(dimensionNumber, fieldNumberList);
            dimensionNumberFieldNamesMap.put(dimensionNumber, fieldNameList);
        }

        // 度量编码
        List<String> measureNumbers = anaModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure").getString("number")).collect(Collectors.toList());

        FAFDataQueryModelDTO fafDataQueryModelDTO = new FAFDataQueryModelDTO();
        fafDataQueryModelDTO.setAnaSystemId(anaSystemId);
        fafDataQueryModelDTO.setAnaModelId(anaModelId);
        fafDataQueryModelDTO.setTableNumber(anaModel.getString("tablenumber"));
        fafDataQueryModelDTO.setDimensionNumberFieldNumbersMap(dimensionNumberFieldNumbersMap);
        fafDataQueryModelDTO.setDimensionNumberFieldNamesMap(dimensionNumberFieldNamesMap);
        fafDataQueryModelDTO.setMeasureNumbers(measureNumbers);
        fafDataQueryModelDTO.setQueryParam(queryParam);
        fafDataQueryModelDTO.setDataQueryTypeEnum(DataQueryTypeEnum.getEnumByCode(dataType));
        return fafDataQueryModelDTO;
    }

    /**
     * dataQueryTypeEnum must be set, since switching on null throws. SUMMARY uses the model
     * entity, DETAIL uses the detail entity, and any other type returns null.
     */
    public String getQueryTableEntityNumber() {
        switch (dataQueryTypeEnum) {
            case SUMMARY:
                return AnalysisModelUtil.buildEntityNumber(tableNumber);
            case DETAIL:
                return AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
            default:
                return null;
        }
    }

    /**
     * Builds a comma-separated select list in this order: id, the detail-only columns, the
     * dimension columns, then the measures. Example: a detail query with dimension org (no
     * fields), dimension material (fields number and name) and measure amount gives
     * "id,importbatch,sourceformid,sourcebillid,org,material.number,material.name,amount".
     */
    public String getQueryFieldsInfo() {
        StringBuilder fieldsInfo = new StringBuilder();
        fieldsInfo.append("id").append(',');
        // 明细查询额外查询其他信息
        if (dataQueryTypeEnum == DataQueryTypeEnum.DETAIL) {
            // 导入批次
            fieldsInfo.append("importbatch").append(',');
            // 来源单据
            fieldsInfo.append("sourceformid").append(',');
            fieldsInfo.append("sourcebillid").append(',');
        }
        // 维度字段
        for (Map.Entry<String, List<String>> dimensionEntry : this.dimensionNumberFieldNumbersMap.entrySet()) {
            String dimensionNumber = dimensionEntry.getKey();
            List<String> dimensionFields = dimensionEntry.getValue();
            // 没有查询字段的维度直接添加维度编码
            if (CollectionUtils.isEmpty(dimensionFields)) {
                fieldsInfo.append(dimensionNumber).append(',');
            } else {
                // 有查询字段的维度按"维度编码.字段"添加
                for (String dimensionField : dimensionFields) {
                    // Blank field entries are skipped so no "dimension." path with an empty field
                    // is produced.
                    if (StringUtils.isNotBlank(dimensionField)) {
                        fieldsInfo.append(String.format("%1$s.%2$s", dimensionNumber, dimensionField))
                                .append(',');
                    }
                }
            }
        }
        for (String measureNumber : this.measureNumbers) {
            fieldsInfo.append(measureNumber).append(',');
        }
        // Removes the trailing comma. "id" is always appended first, so the builder is never empty
        // at this point.
        return fieldsInfo.substring(0, fieldsInfo.length() - 1);
    }

    // 获取查询筛选条件
    public QFilter[] getQueryFilter() {
        // Filters are added in the order period, organisation, filter scheme, then detail ids. Any
        // source that has no value simply adds nothing.
        List<QFilter> queryFilters = new ArrayList<>();
        FilterInfo filterInfo = queryParam.getFilter();

        // 期间
        DynamicObject periodDimension = getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD);
        // Assumes the model has a PERIOD necessary dimension; its number is used as the column
        // name in every period filter below.
        String periodNumber = periodDimension.getString("number");
        DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(periodDimension.getString("dimensiontype"));
        switch (dimensionType) {
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:// 基础资料、期间维度、辅助资料都是根据id过滤
                // The query form has a period item only for bd_period and pa_analysisperiod, so an
                // assistant-data period is not filtered.
                FilterItemInfo periodItem = DimensionTypeEnum.ASSISTANTDATA == dimensionType ? null
                        : filterInfo.getFilterItem(getPeriodFilterNumberByDimension(periodDimension));
                if (periodItem != null) {
                    DynamicObject period = (DynamicObject) periodItem.getValue();
                    if (period != null) {
                        // Matches rows whose period column equals the selected period's id.
                        queryFilters.add(new QFilter(periodNumber, "=", period.getLong("id")));
                    }
                }
                break;
            case DATE:// 时间维度
                FilterItemInfo startDateItem = filterInfo.getFilterItem("startdate");
                if (startDateItem != null) {
                    Date startDate = (Date) startDateItem.getValue();
                    if (startDate != null) {
                        // The start date is an inclusive lower bound.
                        queryFilters.add(new QFilter(periodNumber, ">=", startDate));
                    }
                }
                FilterItemInfo endDateItem = filterInfo.getFilterItem("enddate");
                if (endDateItem != null) {
                    Date endDate = (Date) endDateItem.getValue();
                    if (endDate != null) {
                        // The upper bound is strict and uses DateUtil.getNextDay(endDate, 1)
                        // rather than endDate itself, so values later on the end date are not
                        // compared against endDate.
                        queryFilters.add(new QFilter(periodNumber, "<", DateUtil.getNextDay(endDate, 1)));
                    }
                }
                break;
            default:
                // Only base-data, period, assistant-data and date dimensions are accepted as the
                // time period.
                throw new KDBizException(
                        ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间",
                                "FAFDataQueryModelDTO_0", "macc-faf-business"));
        }

        // 组织
        DynamicObject orgDimension = getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG);

        FilterItemInfo orgItem = filterInfo.getFilterItem("org");
        // Without an org item on the filter there is no organisation filter at all, not even the
        // permission one below.
        if (orgItem != null) {
            DynamicObjectCollection orgDys = (DynamicObjectCollection) orgItem.getValue();
            if (!CollectionUtils.isEmpty(orgDys)) {
                queryFilters.add(new QFilter(orgDimension.getString("number"), "in",
                        orgDys.stream().map(org -> org.getLong("id")).collect(Collectors.toList())));
            } else {
                // 没有选中组织时，按当前用户有权限的组织过滤
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("faf_data_query", "faf");
                if (!permOrgResult.hasAllOrgPerm()) {
                    queryFilters.add(new QFilter(orgDimension.getString("number"), "in", permOrgResult.getPermOrgs()));
                }
            }
        }
        // 过滤方案
        Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
        if (!CollectionUtils.isEmpty(commFilterMap)) {
            // Only the scheme filter keyed by the summary entity number is applied, for detail
            // queries as well.
            QFilter commFilter = commFilterMap.get(AnalysisModelUtil.buildEntityNumber(tableNumber));
            if (commFilter != null) {
                queryFilters.add(commFilter);
            }
        }
        // 根据明细id过滤
        if (dataQueryTypeEnum == DataQueryTypeEnum.DETAIL) {
            FilterItemInfo filterItem = filterInfo.getFilterItem("detailids");
            if (filterItem != null && StringUtils.isNotBlank(filterItem.getValue())) {
                // detailids holds a JSON array of ids. For example, "[101,102]" parses to
                // Long[]{101, 102}, giving id in (101, 102).
                queryFilters.add(new QFilter("id", "in", JSON.parseObject((String) filterItem.getValue(), Long[].class)));
            }
        }
        // Returns null rather than an empty array when no filter applies.
        return CollectionUtils.isEmpty(queryFilters) ? null : queryFilters.toArray(new QFilter[0]);
    }

    /**
     * Maps the period dimension's source entity to the key of the query form's period item:
     * bd_period gives bdperiod and pa_analysisperiod gives paperiod. Any other source throws
     * KDBizException.
     */
    private String getPeriodFilterNumberByDimension(DynamicObject periodDimension) {
        String periodSourceNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");
        switch (periodSourceNumber) {
            case "bd_period":
                periodSourceNumber = "bdperiod";
                break;
            case "pa_analysisperiod":
                periodSourceNumber = "paperiod";
                break;
            default:
                throw new KDBizException("error period sourceType");
        }
        return periodSourceNumber;
    }

    /**
     * 获取指定必要维度
     */
    public DynamicObject getNecessaryDimensionOfModel(DimensionNecessityEnum dimensionNecessityEnum) {
        // The load runs when the cache is empty as well as when it is null, so a model with no
        // necessary dimensions is looked up again on every call.
        if (CollectionUtils.isEmpty(dimensionNecessityEnumDynamicObjectMap)) {
            dimensionNecessityEnumDynamicObjectMap =
                    DimensionDyUtil.loopDoDimensionNecessity(anaModelId, dimensionDy -> dimensionDy);
        }
        // Returns null when the model has no dimension of the requested necessity.
        return dimensionNecessityEnumDynamicObjectMap.get(dimensionNecessityEnum);
    }

    public Long getAnaSystemId() {
        return anaSystemId;
    }

    public void setAnaSystemId(Long anaSystemId) {
        this.anaSystemId = anaSystemId;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public Map<String, List<String>> getDimensionNumberFieldNumbersMap() {
        return dimensionNumberFieldNumbersMap;
    }

    public void setDimensionNumberFieldNumbersMap(Map<String, List<String>> dimensionNumberFieldNumbersMap) {
        this.dimensionNumberFieldNumbersMap = dimensionNumberFieldNumbersMap;
    }

    public Map<String, List<String>> getDimensionNumberFieldNamesMap() {
        return dimensionNumberFieldNamesMap;
    }

    public void setDimensionNumberFieldNamesMap(Map<String, List<String>> dimensionNumberFieldNamesMap) {
        this.dimensionNumberFieldNamesMap = dimensionNumberFieldNamesMap;
    }

    public List<String> getMeasureNumbers() {
        return measureNumbers;
    }

    public void setMeasureNumbers(List<String> measureNumbers) {
        this.measureNumbers = measureNumbers;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public DataQueryTypeEnum getDataQueryTypeEnum() {
        return dataQueryTypeEnum;
    }

    public void setDataQueryTypeEnum(DataQueryTypeEnum dataQueryTypeEnum) {
        this.dataQueryTypeEnum = dataQueryTypeEnum;
    }

}
