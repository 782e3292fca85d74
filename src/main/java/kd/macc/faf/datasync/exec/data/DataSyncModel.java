/*
 * Wraps an analysis-model configuration object and derives the data-sync metadata from it: the
 * table entity numbers, an ordered select column list, ordinary and calculated measure lists, hash
 * dimensions, import-source mapping rows, and SQL text to insert and update detail and summary
 * rows. The constructor reads the dimension entries once. Most other derived values are built
 * lazily on first use and cached in fields, and generator fills fields, ordinaryMeasure and
 * calculateMeasure together. The two import link-list methods share the importSystemSource field,
 * which getSourceType and getImportInfo read afterwards, so those lists must be loaded before the
 * source type means anything. Several SQL builders read cached lists directly and depend on
 * generator having run first.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * Reads the model configuration through the inherited dynamic object; most derived values are
 * cached on first use, so later changes to that object are not reflected in them.
 */
public class DataSyncModel extends DataSync {

    private static final long serialVersionUID = -3427836709756664553L;
    /**
     * Dimension numbers in dimension_entry order, filled once by the constructor; the getter hands
     * out this list itself.
     */
    private final List<String> allDimensionFields;
    // 汇总表实体编码
    private String entityname;
    // 明细表实体编码
    private String entityname_d;
    // 组织维
    private DynamicObject orgField = null;
    // 期间维
    private DynamicObject periodField = null;
    // 科目维
    private DynamicObject accountField = null;

    // select 语句带的字段
    private List<String> fields;

    // 非计算指标的其他指标
    private List<String> ordinaryMeasure;

    /**
     * Calculation-type measure objects that pass ableCalculate, in measure_entry order; null until
     * generator runs, which is why the getters check it.
     */
    private List<DynamicObject> calculateMeasure;

    /**
     * group_id of the period dimension, set only by the constructor.
     */
    private Object periodtypeID;

    // 有哈希值字段
    private Boolean haveHashDim;

    /**
     * group_id of the account dimension, used as the accounttable filter in
     * queryAccountPltype0Set.
     */
    private Object accountTableId;

    /**
     * Cache used only by getMatchImportDimension, so repeated lookups run the mapping query once.
     */
    private List<DynamicObject> importDimensionLinkList;

    // 导入来源系统类型
    private ImportSystemSourceTypeEnum importSystemSource = null;

    /**
     * Lazily built list of CalcMeasure values, each copying number, linked measure number and
     * dimensionattrnb out of a calculateMeasure entry.
     */
    private List<CalcMeasure> calcMeasureList;

    /**
     * Cached ids from queryAccountPltype0Set; once built, later calls return it without querying
     * again, even when it is empty.
     */
    private Set<Long> accountPltype0Set;

    public DataSyncModel(DynamicObject dynamic) {
        super(dynamic);
        // When more than one entry carries the same necessity code, the later entry overwrites the
        // earlier one, so the last org, period or account entry wins.
        DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
        allDimensionFields = new ArrayList<>(entry.size());
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String number = dimension.getString("number");
            allDimensionFields.add(number);

            String necessity = dyn.getString("necessity_dim");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) { // 组织维
                orgField = dimension;
            }
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) { // 期间维
                periodField = dimension;
                periodtypeID = dimension.get("group_id");
            }
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) { // 科目维
                accountField = dimension;
                accountTableId = dimension.get("group_id");
            }
        }
    }

    /**
     * Returns false for a null key or when any of the three required dimensions is missing;
     * otherwise true if the key equals the primary key of the org, period or account dimension.
     */
    public boolean isNecessity(Object pkValue) {
        if (pkValue == null) {
            return false;
        }
        if (orgField == null || periodField == null || accountField == null) {
            return false;
        }

        return Objects.equals(pkValue, orgField.getPkValue()) ||
                Objects.equals(pkValue, periodField.getPkValue()) ||
                Objects.equals(pkValue, accountField.getPkValue());
    }

    public String getEntitynumber() {
        // Both entity numbers are built together, so the first call to either getter fills both.
        if (entityname == null) {
            generatorEntityInfo();
        }
        return entityname;
    }

    public String getEntitynumber_d() {
        if (entityname_d == null) {
            generatorEntityInfo();
        }
        return entityname_d;
    }

    /**
     * 生成实体信息
     */
    private void generatorEntityInfo() {
        String tablenumber = dynamic.getString("tablenumber");
        // An empty tablenumber means the model has no data table, and the exception stops the sync
        // before any SQL is built.
        if (StringUtils.isEmpty(tablenumber)) {
            throw new KDBizException(ResManager.loadKDString("分析模型数据表不存在或被删除。", "DataSyncModel_0", "macc-faf-business"));
        }
        entityname = AnalysisModelUtil.buildEntityNumber(tablenumber);
        entityname_d = AnalysisModelUtil.buildDetailEntityNumber(tablenumber);
    }

    /**
     * 构建明细表的插入语句
     */
    public String buildInsertDetailTableSQL(RowMeta rowMeta, String sourceformid) {
        // Each row-meta field name becomes a column by prefixing "f", so the names must match the
        // detail table's fields without that prefix. The fixed columns mark the row as detail data
        // (collectstatus 0) with UNUSED operation status, and sourceformid goes through insertV
        // rather than as a fixed literal.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber_d());
        for (String fieldName : rowMeta.getFieldNames()) {
            builder.insert("f" + fieldName);
        }
        return builder
                .insert("fcollectstatus", "0")
                .insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString())
                .insert("fdatastatus", "0")
                .insert("fdel", "0")
                .insert("fsituationtype", "0")
                .insert("foffstatus", "0")
                .insertV("fsourceformid", sourceformid)
                .toInsertSQL();
    }

    /**
     * org 为null 时返回""
     */
    public String getOrgNumber() {
        // Returning "" instead of throwing lets callers build column lists even when no org
        // dimension exists; getOrgField throws instead.
        if (orgField == null) {
            return "";
        }
        return orgField.getString("number");
    }

    public DynamicObject getOrgField() {
        // The throwing getter is for callers that cannot proceed without the dimension;
        // getPeriodField plays the same role in getHashDimensionList.
        if (orgField == null) {
            throw new KDBizException("org is null.");
        }
        return orgField;
    }

    /**
     * period 为null 时返回""
     */
    public String getPeriodNumber() {
        if (periodField == null) {
            return "";
        }
        return periodField.getString("number");
    }

    public DynamicObject getPeriodField() {
        if (periodField == null) {
            throw new KDBizException("period is null.");
        }
        return periodField;
    }

    public String getAccountFieldNumber() {
        if (accountField == null) {
            return "";
        }
        return accountField.getString("number");
    }

    /**
     * Unlike the org and period getters, this returns null when the model has no account
     * dimension.
     */
    public DynamicObject getAccountField() {
        return accountField;
    }

    public Object getAccountTableId() {
        return accountTableId;
    }

    /**
     * 返回  查询字段
     */
    public String getSelectFields() {
        // generator also fills both measure lists, so calling this first satisfies methods that
        // read fields or calculateMeasure directly.
        if (fields == null) {
            generator();
        }
        return String.join(",", fields);
    }

    public List<CalcMeasure> getCalcMeasureList() {
        if (calcMeasureList == null) {
            // Built from getCalculateMeasureList, so only calculation measures that pass
            // ableCalculate appear; linkNumber comes from the measure's nested "measure"
            // reference.
            List<DynamicObject> calculateMeasureList = this.getCalculateMeasureList();

            calcMeasureList = new ArrayList<>(calculateMeasureList.size());

            for (DynamicObject measure : calculateMeasureList) {
                CalcMeasure calcMeasure = new CalcMeasure();
                calcMeasure.setNumber(measure.getString("number"));
                calcMeasure.setLinkNumber(measure.getDynamicObject("measure").getString("number"));
                calcMeasure.setDimensionattrnb(measure.getString("dimensionattrnb"));

                calcMeasureList.add(calcMeasure);
            }
        }
        return calcMeasureList;
    }

    public List<DynamicObject> getCalculateMeasureList() {
        if (calculateMeasure == null) {
            generator();
        }
        return calculateMeasure;
    }

    public List<String> getCalculateMeasureNumbers() {
        if (calculateMeasure == null) {
            generator();
        }
        // Builds a new list on every call, in calculateMeasure order.
        return calculateMeasure.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    public Object getPeriodtypeID() {
        if (periodtypeID == null) {
            generator();
        }
        return periodtypeID;
    }

    /**
     * Read live from the configuration, unlike allDimensionFields, which is fixed at construction.
     */
    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    public List<String> getAllDimensionFields() {
        return allDimensionFields;
    }

    public String[] getAllDimensionFieldArray() {
        // Returns a new array on each call.
        return allDimensionFields.toArray(new String[0]);
    }

    public List<String> getOrdinaryMeasure() {
        if (ordinaryMeasure == null) {
            generator();
        }
        return ordinaryMeasure;
    }

    /**
     * 返回所有的指标 包括基础指标 和计算指标
     */
    public List<String> getAllMeasures() {
        // Ordinary measures come first and calculated ones after, the same relative order as in
        // the select fields.
        List<String> list = new ArrayList<>(getOrdinaryMeasure().size() + getCalculateMeasureNumbers().size());
        list.addAll(getOrdinaryMeasure());
        list.addAll(getCalculateMeasureNumbers());
        return list;
    }

    /**
     * 生成查询字段及基础指标、计算指标列表
     */
    private void generator() {
        // Column order is fixed: id, dimhash when both tables have it, operationstatus,
        // collectstatus, dimension numbers in entry order, ordinary measures, then calculated
        // measures. For example, dimensions org and period with measures amount (ordinary) and
        // rate (calculation, passing ableCalculate) and no hash column give id, operationstatus,
        // collectstatus, org, period, amount, rate.
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection mEntry = dynamic.getDynamicObjectCollection("measure_entry");
        fields = new ArrayList<>(dEntry.size() + mEntry.size());
        fields.add("id");
        // haveHashDim looks up entity metadata by entity number, so this step throws when
        // tablenumber is empty.
        if (haveHashDim()) {
            fields.add("dimhash");
        }
        // 对于总表 固定这俩字段
        fields.add("operationstatus");
        fields.add("collectstatus");

        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            fields.add(number);
        }

        calculateMeasure = new ArrayList<>(mEntry.size());
        ordinaryMeasure = new ArrayList<>(8);
        // 计算字段放在所有基础指标之后
        List<String> tempCalculatefields = new ArrayList<>(2);
        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String measuretype = measure.getString("measuretype");
            // A calculation measure that fails ableCalculate is dropped entirely: it lands in
            // neither measure list nor in fields.
            if (MeasureTypeEnum.CALCULATION.getCode().equals(measuretype)) {
                if (ableCalculate(measure)) {
                    tempCalculatefields.add(number);
                    calculateMeasure.add(measure);
                }
            } else {
                ordinaryMeasure.add(number);
                fields.add(number);
            }
        }
        // Appended last so calculated columns follow every ordinary measure, whatever their
        // position in measure_entry.
        fields.addAll(tempCalculatefields);
    }

    /**
     * 判断是否能去做计算：指标维度为期间维且维度来源为 bd_period
     */
    private boolean ableCalculate(DynamicObject measure) {
        // Loads the full pa_dimension record from cache by the measure's dimension key, then
        // requires both that its number equals the period dimension's number and that its
        // dimensionsource key is bd_period.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(), "pa_dimension");
        String number = dimension.getString("number");
        return getPeriodNumber().equals(number) && "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue());
    }


    /**
     * 获取导入匹配信息
     * 维度和指标只能对应一种导入类型
     *
     * @return importType 导入类型, importdimensionLinkList 维度对应关系,
     * importMeasurenLinkList 指标对应关系, importSystemId 导入系统 id;
     * 没有导入来源时返回空 map
     */
    public Map<String, Object> getImportInfo() {
        Map<String, Object> map = new HashMap<>();

        // Both link-list calls must run before getSourceType is read, because they are what set
        // importSystemSource; their results also go into the map.
        List<DynamicObject> importdimensionLinkList = getImportDimensionLinkList();
        List<DynamicObject> importMeasurenLinkList = getImportMeasureLinkList();


        // The returned empty map is immutable, so callers cannot add to it.
        if (getSourceType() == null || getSourceType() == ImportSystemSourceTypeEnum.NEW) {
            // 都是新建的
            return Collections.emptyMap();
        }

        map.put("importType", getSourceType());
        map.put("importdimensionLinkList", importdimensionLinkList);
        map.put("importMeasurenLinkList", importMeasurenLinkList);

        // Account-assist imports get no importSystemId; the map is returned with just the type and
        // the two link lists.
        if (getSourceType() == ImportSystemSourceTypeEnum.ASSTACT) {
            return map;
        }
        // Only the first link row's immodel is used, since the loop returns on its first pass;
        // dimension links take priority, and measure links are consulted only when there are none.
        if (!importdimensionLinkList.isEmpty()) {
            for (DynamicObject next : importdimensionLinkList) {
                map.put("importSystemId", next.get("immodel"));
                return map;
            }
        }
        if (!importMeasurenLinkList.isEmpty()) {
            for (DynamicObject next : importMeasurenLinkList) {
                map.put("importSystemId", next.get("immodel"));
                return map;
            }
        }
        // 走到这一步  一个对应关系都没有
        return Collections.emptyMap();
    }


    /**
     * 获取维度导入对应的关系
     */
    public List<DynamicObject> getImportDimensionLinkList() {
        DynamicObjectCollection dEntry = getDimensionEntry();
        // Collectors.toMap throws IllegalStateException if two entries reference the same
        // dimension id.
        Map<Long, DynamicObject> dimensionMap = dEntry.stream()
                .map(entry -> entry.getDynamicObject("dimension"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemSource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));

        if (dimensionMap.isEmpty()) {
            return Collections.emptyList();
        }

        // Keeps importSystemSource to a single type across all imported dimensions and any type
        // already set by an earlier getImportMeasureLinkList call; a second, different type throws
        // KDBizException.
        for (DynamicObject dimension : dimensionMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            // importSystemSource lives on the instance, so the type found here also constrains
            // later calls of either link-list method.
            if (importSystemSource == null) {
                importSystemSource = systemsource;
            } else {
                if (importSystemSource != systemsource) {
                    throw new KDBizException("sync schema import dimensino/measure is multi type.");
                }
            }
        }

        // Account-assist mapping rows are matched by the dimension id itself, while BCM and EPM
        // mapping rows reference it through their dimension field.
        if (importSystemSource == ImportSystemSourceTypeEnum.ASSTACT) {
            QFilter qfilter = new QFilter("id", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(), importSystemSource.getSelectFields(), qfilter.toArray());
            return new ArrayList<>(collection);
        }

        if (importSystemSource == ImportSystemSourceTypeEnum.BCM || importSystemSource == ImportSystemSourceTypeEnum.EPM) {
            QFilter qfilter = new QFilter("dimension", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(), importSystemSource.getSelectFields(), qfilter.toArray());
            return new ArrayList<>(collection);
        }

        // Any other source type yields no mapping rows.
        return Collections.emptyList();
    }


    /**
     * 获取指标导入对应的关系
     */
    public List<DynamicObject> getImportMeasureLinkList() {
        DynamicObjectCollection mEntry = getMeasureEntry();
        Map<Long, DynamicObject> measureMap = mEntry.stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemSource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));

        // With no imported measures the method returns before touching importSystemSource, leaving
        // whatever the dimension scan set.
        if (measureMap.isEmpty()) {
            return Collections.emptyList();
        }
        // Same single-type rule as for dimensions, so a model whose dimensions import from one
        // system and measures from another fails here.
        for (DynamicObject measure : measureMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            if (importSystemSource == null) {
                importSystemSource = systemsource;
            } else {
                if (importSystemSource != systemsource) {
                    throw new KDBizException("sync schema import dimensino/measure is multi type.");
                }
            }
        }
        ImportSystemSourceTypeEnum importSourceType = this.importSystemSource;

        // Only BCM and EPM have measure mapping queries here; an account-assist source returns an
        // empty list even though importSystemSource is set.
        if (importSourceType == ImportSystemSourceTypeEnum.BCM || importSourceType == ImportSystemSourceTypeEnum.EPM) {
            QFilter qfilter = new QFilter("measure", "in", measureMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(importSourceType.getMeasureMappingTable(), importSourceType.getMeasureMappingSelectFields(), qfilter.toArray());
            return new ArrayList<>(collection);
        }
        return Collections.emptyList();
    }


    /**
     * 获取维度对应的匹配字段
     */
    public Map<String, String> getMatchImportDimension(DataSourceTypeEnum sourceType, Long dimensionId) {
        // Loaded once and reused for later calls with any source type or dimension id.
        if (importDimensionLinkList == null) {
            importDimensionLinkList = getImportDimensionLinkList();
        }
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : importDimensionLinkList) {
            long dimension = dynamicObject.getLong("dimension");
            // A null dimensionId merges the rows of every dimension into one map.
            if (dimensionId != null && !Objects.equals(dimensionId, dimension)) {
                continue;
            }
            // Business vouchers map the flex field to its name, both passed through the helper's
            // prefix methods; BCM and EPM map the imported dimension number to its name. When two
            // rows give the same key, the later row overwrites the earlier one.
            if (sourceType == DataSourceTypeEnum.BIZVOUCHER) {
                map.put(BizVoucherHelper.addPrefix(dynamicObject.getString("asstacttype.flexfiled")), BizVoucherHelper.addNamePrefix(dynamicObject.getString("asstacttype.name")));
            }
            if (sourceType == DataSourceTypeEnum.BCM || sourceType == DataSourceTypeEnum.EPM) {
                map.put(dynamicObject.getString("imdimnumber"), dynamicObject.getString("imdimname"));
            }
        }
        // 去掉空键
        map.remove(null);
        return map;
    }

    /**
     * 获取需要hash的字段
     */
    public List<String> getHashDimensionList() {
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        // Excludes the period dimension and sorts the rest by id ascending, so the order does not
        // depend on entry order; for example, ids 30, 10, 20 give the numbers for 10, 20, 30.
        // getPeriodField throws when the model has no period dimension.
        return dEntry.stream().map(dynamicObject -> dynamicObject.getDynamicObject("dimension"))
                .filter(dynamicObject ->
                        // 过掉 期间维
                        !Objects.equals(dynamicObject.getPkValue(), getPeriodField().getPkValue()))
                .sorted(Comparator.comparingLong(dy -> dy.getLong("id")))
                .map(dy -> dy.getString("number")).collect(Collectors.toList());
    }

    /**
     * 获取 更新明细数据的语句
     */
    public FAFSQLBuilder getUpdateDetailTableSQL() {
        // fsummaryid and fid are typed parameters, and fdimhash is added only when both tables
        // have a hash column, so the values a caller binds differ with haveHashDim;
        // foperationstatus is set to USED as a fixed value.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber_d())
                .set("fsummaryid", DataType.LongType);
        if (haveHashDim()) {
            builder.set("fdimhash", DataType.StringType);
        }
        // 已使用
        builder.set("foperationstatus", OperationStatusEnum.USED.getCodeString());
        builder
                .where()
                .eq("fid", DataType.LongType);
        return builder;
    }

    /**
     * 获取 插入汇总数据的语句
     */
    public String getInsertSumTableSQL() {
        // Reads fields directly, so generator must already have run, for example through
        // getSelectFields; otherwise fields is null here.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber());
        for (String field : fields) {
            // The two status columns from fields are skipped and re-added with fixed values,
            // marking the row as summary data (collectstatus 1) with UNUSED operation status.
            if (!field.equals("collectstatus") && !field.equals("operationstatus")) {
                builder.insert("f" + field);
            }
        }
        builder.insert("fcollectstatus", "1")      // 是汇总数据
                .insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString()) // 未使用
                .insert("fdatastatus", "0")
                .insert("fdel", "0")
                .insert("fsituationtype", "0")
                .insert("foffstatus", "0");
        // fcreatetime is added only when the summary entity declares createtime, so the column
        // count differs between models.
        if (isHaveTimeField()) {
            builder.insert("fcreatetime");
        }
        return builder.toInsertSQL();
    }


    /**
     * 获取更新用的字段 指标字段+id+组织+期间
     */
    public String[] getUpdateSelectRows() {
        // The order matches getUpdateSumTableSQL: the measure columns of its set clause, then id,
        // org and period for its where clause.
        List<String> list = new ArrayList<>(getOrdinaryMeasure());
        list.addAll(getCalculateMeasureNumbers());
        list.add("id");
        list.add(getOrgNumber());
        list.add(getPeriodNumber());
        return list.toArray(new String[0]);
    }

    /**
     * 拼接更新sql
     */
    public String getUpdateSumTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber());

        // getOrdinaryMeasure runs generator if needed, which also fills calculateMeasure before
        // the next loop reads it directly.
        List<String> measureList = getOrdinaryMeasure();
        for (String field : measureList) {
            builder.set("f" + field);
        }
        for (DynamicObject dynamicObject : calculateMeasure) {
            builder.set("f" + dynamicObject.get("number"));
        }

        // The row is matched by id together with the org and period columns.
        return builder.where("fid").eq("f" + getOrgNumber(), DataType.LongType).eq("f" + getPeriodNumber(), DataType.LongType).toUpdateSQL();
    }


    /**
     * 获取更新用的字段 计算指标字段+id+组织+期间
     */
    public String[] getUpdateCalcMeasureSelectRows() {
        // Same ordering rule as getUpdateSelectRows, limited to calculated measures to match
        // getUpdateCalcMeasureSumTableSQL.
        List<String> list = new ArrayList<>(getCalculateMeasureNumbers());
        list.add("id");
        list.add(getOrgNumber());
        list.add(getPeriodNumber());
        return list.toArray(new String[0]);
    }

    /**
     * 拼接更新sql 计算指标
     */
    public String getUpdateCalcMeasureSumTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber());
        // calculateMeasure is read directly, so generator must have run first; calling
        // getUpdateCalcMeasureSelectRows beforehand does that.
        for (DynamicObject dynamicObject : calculateMeasure) {
            builder.set("f" + dynamicObject.get("number"));
        }
        return builder.where("fid").eq("f" + getOrgNumber(), DataType.LongType).eq("f" + getPeriodNumber(), DataType.LongType).toUpdateSQL();
    }

    public boolean isHaveTimeField() {
        // Looks up metadata on every call; the result is not cached.
        return EntityMetadataCache.getDataEntityType(getEntitynumber()).getProperty("createtime") != null;
    }

    public boolean haveHashDim() {
        if (haveHashDim == null) {
            // True only when both the summary and the detail entity have the hash column; the
            // Boolean stays null until first computed and is then reused.
            haveHashDim = AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber()) &&
                    AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber_d());
        }
        return haveHashDim;
    }

    public Long getSystemId() {
        return getDynamic().getLong("analysis_system_id");
    }

    public ImportSystemSourceTypeEnum getSourceType() {
        // Null until getImportDimensionLinkList or getImportMeasureLinkList has found an imported
        // entry.
        return importSystemSource;
    }

    public Set<Long> queryAccountPltype0Set() {
        if (accountPltype0Set == null) {
            accountPltype0Set = new HashSet<>();
            // Selects the accounts of the model's account table whose pltype is "0".
            QFilter qFilter = new QFilter("accounttable", "=", getAccountTableId()).and(new QFilter("pltype", "=", "0"));
            // Reads at most 100000 rows, and try-with-resources closes the DataSet even if reading
            // fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap",
                    "bd_accountview", "id", qFilter.toArray(), null, 100000)) {
                for (Row row : dataSet) {
                    accountPltype0Set.add(row.getLong("id"));
                }
            }
        }
        return accountPltype0Set;
    }
}
