/*
 * Holds one analysis model's summary settings and derives from them the query filters, field lists
 * and SQL builders used to aggregate detail rows into the model's summary table. The constructor
 * reads the model's dimension and measure entries into ordered field lists and finds the org and
 * period dimensions. When period-based calculation measures exist, it also widens the selected
 * periods to the other periods of the same years or quarters that those measures need. Later
 * methods build batched org and period filters, insert, update, delete and rollback statements for
 * the summary table, update builders for the detail table, and a calculation descriptor with a
 * period join. The period ids, org ids and field order fixed at construction are shared by these
 * methods, which keeps their outputs consistent with one another.
 */
package kd.macc.faf.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * <p>
 *     数据汇总模型数据明细表聚合数据实体
 * </p>
 */
public class FAFSummaryDataDTO {

    /**
     * Used as the algorithm key when the period data set is queried in buildBDPeriodMap.
     */
    private static final String ALGO_KEY = FAFSummaryDataDTO.class.getName();
    private final DynamicObject model;
    private final Object[] orgIds;
    /**
     * Equals the incoming ids unchanged when needCaculate is false at construction; otherwise it
     * holds the periods loaded by processPeriods.
     */
    private final Object[] periodIds; //处理后的periodIds（含年、季度）
    private final Object[] originalPeriodIds;   // 前端所选的原始periodIds
    /**
     * True only when the summary entity type has a createtime property; decides whether
     * getInsertSQL adds fcreatetime.
     */
    private final boolean haveTime;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    private final boolean incrementSummary;
    /**
     * Column order is id, operationstatus, collectstatus, dimhash if enabled, dimension numbers,
     * ordinary measures, then the kept calculation measures; buildCalculateDTO relies on
     * calculation measures being last.
     */
    private List<String> fields;
    private List<String> fields_dimension;
    private List<String> fields_measure;
    private String entityName;
    private String detailEntityName;
    private String tableNumber;
    private String detailTableNumber;
    /**
     * Number of the last dimension entry marked with org necessity, or null if there is none; used
     * as the column and filter field for every org condition.
     */
    private String orgNumber;
    private String periodNumber;
    /**
     * group_id of the period dimension, used to keep loaded periods to one period type.
     */
    private Object periodtypeID;
    // 原数度量
    private Map<Object, DynamicObject> ordinaryMeasure;
    //  计算度量
    private List<DynamicObject> calculateMeasure;

    /**
     * 是否执行计算，默认执行
     */
    private Boolean executeCalculte = Boolean.TRUE;

    /**
     * 是否启用了维度hash(即模型及详情中是否都包含fdimhash字段)
     */
    private boolean modelContainsDimHash = false;

    /**
     * Looked up once at construction and only returned by its getter.
     */
    private List<String> modelHashDimensionNumberList;

    /**
     * Fixed at 4; there is no setter.
     */
    private int ormInputParallelism = 4; //orm input算子并行度

    /**
     * Delegates with incrementSummary set to false.
     */
    public FAFSummaryDataDTO(DynamicObject model, Object[] orgIds, Object[] periodIds, String timeType, Date startDate, Date endDate) {
        this(model, orgIds, periodIds, timeType, startDate, endDate, false);
    }

    public FAFSummaryDataDTO(DynamicObject model, Object[] orgIds, Object[] periodIds, String timeType, Date startDate, Date endDate, boolean incrementSummary) {
        this.model = model;
        // parseModel must run first: processPeriods reads calculateMeasure and periodtypeID, and
        // haveTime reads entityName, all of which are set there.
        parseModel();
        if (orgIds != null) {
            this.orgIds = orgIds;
        } else {
            this.orgIds = new Object[0];
        }
        // timeType is assigned before processPeriods because needCaculate checks it;
        // executeCalculte still holds its default TRUE here, so a later setExecuteCalculte does
        // not change the already expanded periodIds.
        this.timeType = timeType;
        if (periodIds != null) {
            // The unexpanded ids are kept so filters can tell selected periods from derived ones.
            this.originalPeriodIds = periodIds;
            this.periodIds = processPeriods(periodIds);
        } else {
            this.originalPeriodIds = new Object[0];
            this.periodIds = new Object[0];
        }
        this.startDate = startDate;
        this.endDate = endDate;
        this.haveTime = EntityMetadataCache.getDataEntityType(entityName).getProperty("createtime") != null;

        this.incrementSummary = incrementSummary;
        this.modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(model);
    }

    /**
     * Splits orgIds into batches of orgIds.length / 30 + 1 ids, giving each batch its own
     * in-filter paired with one shared time filter. For 65 orgs the batch size is 3, which yields
     * 21 full batches and one of 2. With no orgs the list is empty, and the time element is null
     * when buildTimeQFilter finds no periods.
     */
    public List<QFilter[]> getQFiltersList(Boolean original) {
        List<QFilter[]> qFilters = new ArrayList<>(32);
        QFilter timeQFilter = buildTimeQFilter(original);
        int size = orgIds.length / 30 + 1;
        List<Object> orgIdList = new ArrayList<>(size);
        for (Object orgId : orgIds) {
            // A full batch is flushed before the current id is added, so each batch holds at most
            // size ids.
            if (orgIdList.size() >= size) {
                qFilters.add(new QFilter[]{new QFilter(orgNumber, "in", orgIdList), timeQFilter});
                orgIdList = new ArrayList<>(size);
            }
            orgIdList.add(orgId);
        }
        // Flushes the last partial batch.
        if (!orgIdList.isEmpty()) {
            qFilters.add(new QFilter[]{new QFilter(orgNumber, "in", orgIdList), timeQFilter});
        }
        return qFilters;
    }

    /**
     * original chooses the period set: null means the expanded periodIds, true the selected
     * originalPeriodIds, and false only the derived periods (expanded minus selected). Returns
     * null when the chosen set is empty, and that null then sits inside the filter arrays of
     * getQFiltersList.
     */
    private QFilter buildTimeQFilter(Boolean original) {
        if (original == null) {
            if (this.periodIds != null && this.periodIds.length > 0) {
                return new QFilter(periodNumber, "in", this.periodIds);
            }
        } else if (original) {
            if (this.originalPeriodIds != null && this.originalPeriodIds.length > 0) {
                return new QFilter(periodNumber, "in", this.originalPeriodIds);
            }
        } else {
            // Copied into an ArrayList because the list from Arrays.asList does not support
            // removeAll.
            List<Object> periodList = new ArrayList<>(Arrays.asList(periodIds));
            periodList.removeAll(Arrays.asList(originalPeriodIds));
            if (CollectionUtils.isNotEmpty(periodList)) {
                return new QFilter(periodNumber, "in", periodList);
            }
        }
        return null;
    }

    public QFilter getOrgQFilter() {
        return new QFilter(orgNumber, "in", this.orgIds);
    }

    /**
     * Returns a copy so callers cannot change the org ids used by the other filters.
     */
    public Object[] getOrgQFilterIds() {
        return Arrays.copyOf(orgIds, orgIds.length);
    }

    /**
     * 获取期间过滤filter对象
     *
     * @param isExpandPeriod         是否展开所有包含期间（含年、季度），否则仅为当前所选期间
     * @param isExcludeCurrentPeriod 是否剔除前端当前所选期间（即源数据期间）
     * @return filter对象
     */
    public QFilter getPeriodQFilter(boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        Object[] periodIdArray = getPeriodQFilterIds(isExpandPeriod, isExcludeCurrentPeriod);
        if (periodIdArray.length > 0) {
            return new QFilter(periodNumber, "in", periodIdArray);
        } else {
            // With no period ids, a period-based model gets the always-false 1 = 0 so nothing
            // matches, while other time types get 1 = 1, which adds no period restriction.
            if (TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
                return new QFilter("1", QCP.equals, 0);
            } else {
                return new QFilter("1", QCP.equals, 1);
            }
        }
    }

    /**
     * 获取期间过滤值
     *
     * @param isExpandPeriod         是否展开所有包含期间（含年、季度），否则仅为当前所选期间
     * @param isExcludeCurrentPeriod 是否剔除前端当前所选期间（即源数据期间）
     * @return 期间数据id数组
     */
    public Object[] getPeriodQFilterIds(boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        List<Object> periodIdList = new ArrayList<>(16);
        if (isExpandPeriod) {
            periodIdList.addAll(Arrays.asList(this.periodIds));
            if (isExcludeCurrentPeriod) {
                //去除前端当前所选期间
                periodIdList.removeAll(Arrays.asList(this.originalPeriodIds));
            }
        } else {
            // Without expansion only the selected ids are returned, and isExcludeCurrentPeriod is
            // ignored.
            periodIdList.addAll(Arrays.asList(this.originalPeriodIds));
        }
        return periodIdList.toArray(new Object[0]);
    }

    /**
     * 1 组织和期间组合filter
     * 2 时间类型：日期的将剔除当前所选期间，且不处理派生维度（年、季度）
     *
     * @param isExpandPeriod 是否展开所有包含期间（即含年、季度），否则剔除派生期间的数据
     * @return 过滤条件 QFilter
     */
    public QFilter getOrgPeriodQFilter(boolean isExpandPeriod) {
        // Excludes the selected periods by default, so passing true matches only the derived year
        // or quarter periods and passing false matches the selected ones.
        return this.getOrgPeriodQFilter(isExpandPeriod, true);
    }

    /**
     * 1 组织和期间组合filter
     * 2 时间类型：日期的不论如何都不处理派生期间
     *
     * @param isExpandPeriod         是否展开所有包含期间（即含年、季度），否则剔除派生期间的数据
     * @param isExcludeCurrentPeriod 是否剔除前端当前所选期间（即源数据期间）
     * @return 过滤条件 QFilter
     */
    public QFilter getOrgPeriodQFilter(boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        QFilter orgQFilter = getOrgQFilter();
        QFilter periodQFilter = getPeriodQFilter(isExpandPeriod, isExcludeCurrentPeriod);
        // The two parts are joined with and, so a row must match both the org set and the period
        // set.
        return orgQFilter.and(periodQFilter);
    }

    /**
     * 是否执行计算
     *
     * @return Boolean
     */
    public Boolean getExecuteCalculte() {
        return executeCalculte;
    }

    /**
     * 设置执行计算
     *
     * @param executeCalculte executeCalculte
     */
    public void setExecuteCalculte(Boolean executeCalculte) {
        this.executeCalculte = executeCalculte;
    }

    /**
     * 返回处理后的periodIds（含年、季度）
     */
    private Object[] processPeriods(Object[] periodIds) {
        // Widening happens only when needCaculate holds; otherwise the ids are returned as given.
        if (needCaculate()) {
            int year = 0;
            int quarter = 0;
            // A measure whose attribute contains periodquarter sets only the quarter flag;
            // periodyear is checked for a measure only when periodquarter is absent.
            for (DynamicObject dynamicObject : calculateMeasure) {
                String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
                if (dimensionattrnb != null && dimensionattrnb.contains("periodquarter")) {
                    quarter = 1;
                } else {
                    if (dimensionattrnb != null && dimensionattrnb.contains("periodyear")) {
                        year = 1;
                    }
                }
            }
            Map<Object, DynamicObject> bdPeriod = BusinessDataServiceHelper.loadFromCache(periodIds, "bd_period");
            // The largest period number among the selected periods caps the result, so no period
            // numbered above the selection is added. The get call needs at least one given id to
            // load from bd_period, or it throws.
            Long maxPeriodNumber = bdPeriod.values().stream().map(dynamicObject -> dynamicObject.getLong("periodnumber")).max(Long::compare).get();
            Set<Integer> periodyear = bdPeriod.values().stream().map(dynamicObject -> dynamicObject.getInt("periodyear")).collect(Collectors.toSet());
            QFilter periodYearFilter = new QFilter("periodyear", QCP.in, periodyear);
            QFilter orQfilter = null;
            // The year flag wins over the quarter flag because the whole-year filter already
            // covers every quarter of those years.
            if (year == 1) {
                orQfilter = periodYearFilter;
            } else if (quarter == 1) {
                // Quarters are matched against every selected year, forming a cross product of
                // selected years and quarters. For example, selected periods in quarter 2 with
                // period number at most 6 add the other quarter 2 periods of the same years
                // numbered up to 6.
                Set<Integer> periodquarter = bdPeriod.values().stream().map(dynamicObject -> dynamicObject.getInt("periodquarter")).collect(Collectors.toSet());
                orQfilter = periodYearFilter.and(new QFilter("periodquarter", QCP.in, periodquarter));
            }
            // Keeps the selected ids or the widened set, limited to the model's period type,
            // non-adjusting periods and the number cap.
            QFilter qFilter = new QFilter("id", "in", periodIds).or(orQfilter).and("periodtype", "=", this.periodtypeID).and("isadjustperiod", "=", "0").and("periodnumber", "<=", maxPeriodNumber);
            Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache("bd_period", qFilter.toArray());
            return newPeriod.values().stream().map(DataEntityBase::getPkValue).toArray();
        }
        return periodIds;
    }

    private void parseModel() {
        // Entity names come from the tablenumber suffix, and each table name is that entity name
        // prefixed with t_. Dimension hashing counts as enabled only when both the summary and the
        // detail entity have the hash field.
        String tableSuffix = model.getString("tablenumber");
        this.entityName = AnalysisModelUtil.buildEntityNumber(tableSuffix);
        this.tableNumber = "t_" + entityName;
        this.detailEntityName = AnalysisModelUtil.buildDetailEntityNumber(tableSuffix);
        this.detailTableNumber = "t_" + detailEntityName;
        this.modelContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(detailEntityName) && AnalysisModelHashUtil.isModelContainsDimHash(entityName);

        DynamicObjectCollection dEntry = model.getDynamicObjectCollection("dimension_entry"); // 维度集合
        DynamicObjectCollection mEntry = model.getDynamicObjectCollection("measure_entry"); // 度量集合
        this.fields = new ArrayList<>(dEntry.size() + mEntry.size());
        // The three fixed columns lead the list; getInsertSQL replaces the two status values with
        // constants.
        fields.add("id");
        fields.add("operationstatus");
        fields.add("collectstatus");
        if (this.modelContainsDimHash) {
            fields.add("dimhash");
        }
        this.fields_dimension = new ArrayList<>(dEntry.size()); // 维度集合
        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            fields.add(number);
            fields_dimension.add(number);
            String necessity = entry.getString("necessity_dim");
            // A blank necessity marks an ordinary dimension; only org and period necessities are
            // recorded, and a later matching entry overwrites an earlier one.
            if (StringUtils.isNotBlank(necessity)) {
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    orgNumber = number;
                } else {
                    if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                        periodNumber = number;
                        this.periodtypeID = dimension.get("group_id");
                    }
                }
            }
        }
        this.fields_measure = new ArrayList<>(mEntry.size());
        this.calculateMeasure = new ArrayList<>(mEntry.size());
        this.ordinaryMeasure = new LinkedHashMap<>(mEntry.size());
        // 计算度量字段追加在fields字段最后
        List<String> tempCalculatefields = new ArrayList<>(2);
        // This loop must follow the dimension loop because ableCalculate compares against
        // periodNumber.
        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String measuretype = measure.getString("measuretype");
            // Calculation measures that fail ableCalculate are dropped entirely: they appear in no
            // field list and are never calculated.
            if (MeasureTypeEnum.CALCULATION.getCode().equals(measuretype)) {
                if (ableCalculate(measure)) {
                    tempCalculatefields.add(number);
                    calculateMeasure.add(measure);
                }
            } else {
                fields.add(number);
                fields_measure.add(number);
                ordinaryMeasure.put(measure.getPkValue(), measure);
            }
        }
        // Appending calculation measures last keeps the calculateStartIndex in buildCalculateDTO
        // correct.
        fields.addAll(tempCalculatefields);
        fields_measure.addAll(tempCalculatefields);
    }

    /**
     * 返回是否可进行环比或同比计算
     */
    private boolean ableCalculate(DynamicObject measure) {
        // Loads the measure's dimension from the pa_dimension cache. The measure qualifies only if
        // that dimension's number equals the model's period dimension and its data source primary
        // key is bd_period.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(
                measure.getDynamicObject("dimension").getPkValue(), "pa_dimension");
        // 1 维度为期间
        String number = dimension.getString("number");
        if (!Objects.equals(periodNumber, number)) {
            return false;
        }
        // 2 维度数据源为期间
        return "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue());
    }

    public FAFSummaryCalculateDTO buildCalculateDTO() {
        // Calculation measures sit at the end of fields, so their first index is the size minus
        // their count. For example, 3 fixed columns, dimhash, 4 dimensions, 3 ordinary and 2
        // calculation measures give 13 fields and start index 11.
        int calculateStartIndex = fields.size() - calculateMeasure.size();
        FAFSummaryCalculateDTO dto = new FAFSummaryCalculateDTO(calculateStartIndex);
        dto.setFields(fields);
        dto.setDimensionFields(fields_dimension);
        dto.setMeasureFields(fields_measure);

        // Measures skipped in this loop still occupy their columns in fields; only the DTO's
        // calculation and link entries shrink.
        for (DynamicObject dynamicObject : calculateMeasure) {
            String dimensionNumber = dynamicObject.getString("dimension.number");
            //维度为非期间维度的计算度量，忽略，不使用
            if (!periodNumber.equals(dimensionNumber)) {
                continue;
            }
            String number = dynamicObject.getString("number");
            String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
            Long dimensionId = dynamicObject.getLong("dimension.id");
            // Loaded with loadSingle rather than from the cache used in ableCalculate, and checked
            // by data source number instead of primary key.
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
            //非期间的维度属性字段不使用
            if (!"bd_period".equals(dimension.getString("dimensionsource.number"))) {
                continue;
            }
            // Quarter is tested before year, matching processPeriods; a measure naming neither
            // attribute is skipped.
            if (dimensionattrnb.contains("periodquarter")) {
                dto.addRefDimensionProp(number, "periodquarter");
            } else if (dimensionattrnb.contains("periodyear")) {
                dto.addRefDimensionProp(number, "periodyear");
            } else {
                continue;
            }
            dto.addCalculateMeasure(number);
            // Links the calculation measure to the measure it is based on, read from
            // measure.number.
            dto.addLinkMeasure(number, dynamicObject.getString("measure.number"));
        }
        // The period join uses the expanded ids, while the period map uses only the selected ids.
        dto.setLink(buildLinkBDPeriod(this.periodNumber));
        dto.setBdPeriodMap(buildBDPeriodMap(originalPeriodIds));
        return dto;
    }

    /**
     * 查询期间基础资料进行为map，期望后续通过map获取同比和环比年度季度期间数
     */
    private Map<String, FAFBdPeriodInfo> buildBDPeriodMap(Object[] originalPeriodIds) {
        // Rows arrive sorted by year and period number descending and are keyed as
        // periodyear_periodnumber, so year Y with number 6 gives Y_6. The LinkedHashMap keeps that
        // order, and for a duplicate key the first row is kept.
        QFilter filter = new QFilter("id", "in", originalPeriodIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_period", "id,periodyear,periodquarter,periodnumber", filter.toArray(), "periodyear desc,periodnumber desc");
        try {
            // collect consumes the whole data set inside try, so the close in finally runs after
            // all rows are read, and it also runs when mapping throws.
            Stream<Row> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false);
            return stream.collect(Collectors.toMap(row -> {
                Integer periodyear = row.getInteger("periodyear");
                Integer periodnumber = row.getInteger("periodnumber");
                return periodyear + "_" + periodnumber;
            }, row -> {
                return new FAFBdPeriodInfo(row.getLong("id"), row.getInteger("periodyear"),
                        row.getInteger("periodquarter"), row.getInteger("periodnumber"));
            }, (first, duplicate) -> first, LinkedHashMap::new));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    /**
     * Joins the summary's period column to bd_period.id and brings in period number, year and
     * quarter as integers. The join is restricted to the expanded period ids of the model's period
     * type.
     */
    private FAFJoinLinkInfo buildLinkBDPeriod(String dimensionNumber) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setLeftField(dimensionNumber);
        link.setRightField("id");
        link.setEntityName("bd_period");
        link.addLinkField("periodnumber", DataType.IntegerType);
        link.addLinkField("periodyear", DataType.IntegerType);
        link.addLinkField("periodquarter", DataType.IntegerType);
        link.replaceGroupField("periodyear");
        link.orderField("periodnumber");
        link.addQfilter(new QFilter("id", "in", periodIds));
        link.addQfilter(new QFilter("periodtype", "=", periodtypeID));
        return link;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getDetailEntityName() {
        return detailEntityName;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getDetailTableNumber() {
        return detailTableNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    /**
     * Comma-joined in fields order, the same column order that buildCalculateDTO and getInsertSQL
     * assume.
     */
    public String getSelectFields() {
        return String.join(",", this.fields);
    }

    public String[] getFields_dimension() {
        return fields_dimension.toArray(new String[0]);
    }

    public Long getmodelId() {
        return (Long) this.model.getPkValue();
    }

    /**
     * Returns the internal list itself, so a caller that changes it shifts the field order other
     * methods rely on.
     */
    public List<String> getFields() {
        return fields;
    }

    /**
     * Follows the insertion order of the LinkedHashMap, which is the model's measure entry order.
     */
    public List<String> getOrdinaryMeasureNumbers() {
        return ordinaryMeasure.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    public List<String> getCalculateMeasureNumbers() {
        return calculateMeasure.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    /**
     * True only with at least one kept calculation measure, calculation enabled and the period
     * time type.
     */
    public boolean needCaculate() {
        return !calculateMeasure.isEmpty() && executeCalculte && TimeTypeEnum.PERIOD.getCode().equals(timeType);
    }

    /**
     * Every field except the two status columns becomes an f-prefixed column without a fixed
     * value, in fields order. The status, data, delete, situation and netting columns then get
     * constant initial values, and fcreatetime is added last only when haveTime is true.
     */
    public String getInsertSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        for (String field : fields) {
            if (field.equals("collectstatus") || field.equals("operationstatus")) {
                continue;
            }
            builder.insert("f" + field);
        }
        builder.insert("fcollectstatus", "1") //初始采集状态：1-采集完成
                .insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString())//初始业务状态：0-未使用
                .insert("fdatastatus", "0")//初始数据状态：0-正常
                .insert("fdel", "0") //初始删除标记：0
                .insert("fsituationtype", "0")//初始状态：普通
                .insert("foffstatus", "0");//初始轧差状态：0-未轧差
        if (this.haveTime) {
            builder.insert("fcreatetime");
        }
        return builder.toInsertSQL();
    }

    /**
     * Sets ordinary measures, then calculation measures, and matches rows on id, org and period.
     * getUpdateSelectRows lists its columns in this same order, so the two must change together.
     */
    public String getUpdateSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        for (DynamicObject dynamicObject : ordinaryMeasure.values()) {
            builder.set("f" + dynamicObject.get("number"));
        }
        for (DynamicObject dynamicObject : calculateMeasure) {
            builder.set("f" + dynamicObject.get("number"));
        }
        return builder.where("fid").eq("f" + this.orgNumber, DataType.LongType).eq("f" + this.periodNumber, DataType.LongType)
                .toUpdateSQL();
    }

    /**
     * The single id column matches the single fid condition of getDelSQL.
     */
    public String[] getDelSelectRows() {
        List<String> selectFields = new ArrayList<>(1);
        selectFields.add("id");
        return selectFields.toArray(new String[0]);
    }

    public String getDelSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        return builder.where("fid").toDeleteSQL();
    }

    public String[] getUpdateSelectRows() {
        // Order is ordinary measures, calculation measures, id, org, period, lining up with the
        // set columns and where conditions of getUpdateSQL.
        List<String> measureNumbers = this.getOrdinaryMeasureNumbers();
        // 计算度量数据要在原数度量后
        measureNumbers.addAll(this.getCalculateMeasureNumbers());
        measureNumbers.add("id");
        measureNumbers.add(this.orgNumber);
        measureNumbers.add(this.periodNumber);
        return measureNumbers.toArray(new String[0]);
    }

    /**
     * Returns the unfinished builder so callers can complete it. The summary id is a parameter
     * while operation status is fixed to USED, and rows match on detail id, org and period.
     */
    public FAFSQLBuilder getUpdateDetailSummarySQL() {
        return new FAFSQLBuilder(this.detailTableNumber)
                .set("fsummaryid", DataType.LongType)
                .set("foperationstatus", OperationStatusEnum.USED.getCodeString())
                .where()
                .eq("fid", DataType.LongType)
                .eq("f" + this.orgNumber, DataType.LongType)
                .eq("f" + this.periodNumber, DataType.LongType);
    }

    /**
     * Uses the same id, org and period match as the other detail update, setting only the
     * dimension hash.
     */
    public FAFSQLBuilder getUpdateDetailDimHashSQL() {
        return new FAFSQLBuilder(this.detailTableNumber)
                .set("fdimhash", DataType.StringType)
                .where()
                .eq("fid", DataType.LongType)
                .eq("f" + this.orgNumber, DataType.LongType)
                .eq("f" + this.periodNumber, DataType.LongType);
    }

    /**
     * Counterpart of getUpdateDetailDimHashSQL on the summary table.
     */
    public FAFSQLBuilder getUpdateSummaryDimHashSQL() {
        return new FAFSQLBuilder(this.tableNumber)
                .set("fdimhash", DataType.StringType)
                .where()
                .eq("fid", DataType.LongType)
                .eq("f" + this.orgNumber, DataType.LongType)
                .eq("f" + this.periodNumber, DataType.LongType);
    }

    /**
     * Sets the import batch on summary rows matched by id, org and period.
     */
    public FAFSQLBuilder getUpdateSummaryImportBatchSQL() {
        return new FAFSQLBuilder(this.tableNumber)
                .set("fimportbatch", DataType.StringType)
                .where()
                .eq("fid", DataType.LongType)
                .eq("f" + this.orgNumber, DataType.LongType)
                .eq("f" + this.periodNumber, DataType.LongType);
    }

    /**
     * Deletes summary rows for all orgIds. A period model also restricts to the selected period
     * ids, a date model with both dates restricts the period column to that timestamp range, and
     * otherwise only the org condition applies. Parameters are collected in the order the
     * conditions are added.
     */
    public FAFExecuteDB getRollbackExcuteDBs() {
        FAFSQLBuilder delete_model_data = new FAFSQLBuilder(this.tableNumber).where()
                .in("f" + this.orgNumber, this.orgIds.length).params(this.orgIds);
        if (TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            delete_model_data.in("f" + this.periodNumber, this.originalPeriodIds.length).params(this.originalPeriodIds);
        } else if (this.startDate != null && this.endDate != null && TimeTypeEnum.DATE.getCode().equals(timeType)) {
            delete_model_data.betweenAnd("f" + this.periodNumber, DataType.TimestampType).params(this.startDate, this.endDate);
        }
        return new FAFExecuteDB("fias", delete_model_data.toDeleteSQL(), delete_model_data.getParams());
    }

    public boolean isHaveTime() {
        return haveTime;
    }

    public boolean isModelContainsDimHash() {
        return modelContainsDimHash;
    }

    public List<String> getModelHashDimensionNumberList() {
        return modelHashDimensionNumberList;
    }

    /**
     * Only stored and returned; nothing in this class changes behaviour based on it.
     */
    public boolean isIncrementSummary() {
        return incrementSummary;
    }

    public int getOrmInputParallelism() {
        return ormInputParallelism;
    }
}
