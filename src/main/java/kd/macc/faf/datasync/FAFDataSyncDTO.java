/*
 * Turns an analysis model and a data-collection scheme into the settings a sync run needs: the
 * source field mapped to each dimension and measure, measure conditions, default values, the
 * fields to select, query filters, and lookup plans for values that point at other entities. The
 * constructor does all preparation in a fixed order (parseModel, initSubEntryFlexSet, then for
 * sources other than BCM and EPM createFieldMappingsAndConditionMap, acquireSelectFieldSet and
 * buildDefaultMap), because each step reads maps that the one before it filled.
 * acquireSelectFieldSet rewrites fieldMappings in place and records lookups through
 * addTransFormMap. It then calls rebuildTransFormMap to re-key those lookups by entity and merges
 * the extra "$id" columns into fieldMappings. The other public methods read this shared state to
 * build the row layout, the insert, delete and update statements, the join descriptions and the
 * POJO handed to the sync pipeline.
 */
package kd.macc.faf.datasync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.EntityUtils;
import kd.macc.faf.util.ScriptBuilder;

/**
 * Its collections are filled during construction, and buildNewRowMeta and appendSelectFields still
 * change them afterwards. The getters return the field objects themselves, so every caller sees
 * and shares the same live state.
 */
public class FAFDataSyncDTO {

    private static final Log logger = LogFactory.getLog(FAFDataSyncDTO.class);

    protected final DynamicObject model;
    /**
     * Organization and period IDs are bound as SQL parameters in the rollback and adjustment
     * statements and passed to the scheme's filters. getOrgIdSet and getPeriodIdSet parse each
     * element's toString as a long, but buildPaDataSyncPOJO casts the period elements to Long
     * directly, so those elements must be Long objects there.
     */
    protected final Object[] orgIds;
    protected final Object[] periodIds;

    /**
     * Each flag is set once in the constructor and is true only when the model's detail entity
     * type declares a createtime or createstamp property.
     */
    private final boolean haveTime;
    private final boolean createStamp;
    // 期间或日期
    private final String timeType;
    // 开始日期
    private final Date startDate;
    // 结束日期
    private final Date endDate;

    /**
     * Stays null when the constructor gets no scheme. In that case no mappings, select list or
     * defaults are built, and every method that reads the scheme needs a non-null one.
     */
    protected DynamicObject scheme;

    /**
     * 维度及指标映射字段，采集计算使用 key为分析模型维度/指标编码，value为数据源取值属性全名
     */
    protected Map<String, String> fieldMappings = new HashMap<>(10);
    /**
     * 指标条件映射，采集计算使用 key为分析模型指标编码，value为取值条件
     */
    protected Map<String, String> conditionMap = new HashMap<>(10);
    /**
     * 数据源查询字段清单
     */
    protected Set<String> selectFieldSet = new HashSet<>(10);
    /**
     * 维度及指标默认值 key为分析模型维度/指标编码，value为默认值。
     */
    protected Map<String, Object> defaultValueMap = new HashMap<>(10);
    /**
     * 数据源FormId
     */
    protected String dataSourceNumber;
    /**
     * 数据源类型
     */
    protected DataSourceTypeEnum entityType;

    protected QFilter[] qFilter;

    /**
     * 明细表编码
     */
    protected String tableNumber;

    /**
     * 汇总表编码
     */
    protected String collectTableNumber;

    /**
     * Aliases of the flex properties matched by mapped fields. The alias is the second segment of
     * a two-segment property path, or else the first. They are filled in acquireSelectFieldSet.
     */
    protected Set<String> flexFields = new HashSet<>(10);

    /**
     * Sub-entry flex keys for business-voucher sources. They come from prefixed dimension and
     * measure fields and from measure conditions. buildQFilter uses them to restrict sub-entry
     * rows, and rebuildTransFormMap uses them to choose which lookups go through ai_asstacttype.
     */
    protected Set<String> subEntryFlexSet = new HashSet<>(10);

    /**
     * Flex type keys taken from the text after the last underscore of a mapped flex field, cut at
     * any '-'. rebuildTransFormMap resolves the transFormMap keys found here through
     * bos_flex_property, and buildGlAssistFilter filters by them.
     */
    protected Set<String> assTypeSet = new HashSet<>(10);

    // 组织维度编码
    private String orgNumber;
    // 期间维度编码
    private String periodNumber;
    // 多值字段父级编码（单据为entryentity，凭证为entries，模板为最终多级取值父级编码）
    private String entryEntityNumber;

    /**
     * Lookup plan. The outer key is the entity to read (before rebuildTransFormMap it can still be
     * a flex key). The inner key is the target column, such as dimension code plus "$id". The
     * inner value is a comma-joined list of "property as alias" clauses.
     */
    private final Map<String, Map<String, String>> transFormMap = new HashMap<>(10);

    /**
     * Maps each extra "<dimension>$id" column to the source field that holds the referenced ID. It
     * is merged into fieldMappings at the end of acquireSelectFieldSet, and buildNewRowMeta turns
     * each key into a Long column.
     */
    private Map<String, String> extraIdMap = new HashMap<>(10);

    /**
     * Metadata of the model's summary entity (buildEntityNumber, not the detail one). Filter
     * conditions are turned into formulas and scripts against it.
     */
    private MainEntityType billEntity;

    /**
     * One entry per dimension mapping that has a condition. Each holds the condition formula and
     * the column each condition field is read from.
     */
    private List<DimConditionDTO> dimConditionDTOS = new ArrayList<>(10);
    // 科目维度的科目表ID
    private Long accountTableId;

    /**
     * Multi-class base data type columns. rebuildTransFormMap adds entries found on lookup
     * entities with the last flag false. appendSelectFields adds entries from the data source with
     * the flag true, and only those get a String column in buildNewRowMeta.
     */
    private List<MultiClassDimensionInfo> multiClassDimensionInfoList = new ArrayList<>(10);

    // 需要删除字段清单 业务单据子单据多值 子单据字段信息
    private Set<String> needRemoveField = new HashSet<>(
        Arrays.asList("entryentity.subentryentity.flexfield", "entryentity.subentryentity.value"));

    /**
     * Model metadata is read first, so tableNumber, collectTableNumber and billEntity exist before
     * any scheme step uses them. The detail table is "t_" plus the detail entity number; the
     * collect table is "t_" plus the summary entity number.
     */
    public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme, Object[] orgIds, Object[] periodIds,
        String timeType, Date startDate, Date endDate) {
        this.model = model;
        this.orgIds = orgIds;
        this.periodIds = periodIds;
        tableNumber = "t_" + AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
        collectTableNumber = "t_" + AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
        // The detail entity type is fetched again from the metadata cache for each flag. A flag is
        // true only if the property lookup returns non-null.
        haveTime = EntityMetadataCache
            .getDataEntityType(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")))
            .getProperty("createtime") != null;
        createStamp = EntityMetadataCache
            .getDataEntityType(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")))
            .getProperty("createstamp") != null;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        billEntity = EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber")));

        // Runs before the scheme steps because acquireSelectFieldSet needs accountTableId for
        // comassist fields, and the rollback builders need orgNumber and periodNumber.
        parseModel();
        if (scheme != null) {
            this.scheme = scheme;

            // dataSourceNumber stays null when the data source has no entity number.
            // acquireSelectFieldSet and getLevelMeasureMap load metadata by this number, so those
            // paths need it set.
            if (scheme.getDynamicObject("datasource").getDynamicObject("entity_number") != null) {
                dataSourceNumber =
                    scheme.getDynamicObject("datasource").getDynamicObject("entity_number").getString("number");
            }
            entityType =
                DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));

            // entityType is already assigned here, which this call needs because only
            // business-voucher sources add keys. It runs before the mapping steps so that
            // subEntryFlexSet is complete when rebuildTransFormMap intersects it with the lookup
            // keys.
            initSubEntryFlexSet(scheme);
            // BCM and EPM sources skip all three steps, so fieldMappings, conditionMap,
            // selectFieldSet and defaultValueMap stay empty for them.
            if (entityType != DataSourceTypeEnum.BCM && entityType != DataSourceTypeEnum.EPM) {

                // 生成 维度、指标映射字段，指标条件映射
                createFieldMappingsAndConditionMap();
                // 生成select字段列表
                acquireSelectFieldSet();
                // 生成维度、指标默认值
                buildDefaultMap();
            }
        }
    }

    /**
     * Dimension rows that have a mapped field go straight into fieldMappings. Measure rows go
     * either into fieldMappings or into conditionMap, depending on their select type. Each
     * dimension condition becomes a DimConditionDTO that tells the caller which column to read for
     * each field the condition uses.
     */
    private void createFieldMappingsAndConditionMap() {
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        // The map built next keys every dimension row by its dimension number. Collectors.toMap
        // throws IllegalStateException if two rows share a number, so numbers must be unique
        // within the scheme.
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        // 维度数据
        Map<String, DynamicObject> dynamicObjectMap =
            dimEntry.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn));

        // 维度映射字段取值
        for (DynamicObject dim : dimEntry) {
            String dimField = dim.getString("dimensionfield");
            if (StringUtils.isNotEmpty(dimField)) {
                String dimensionNumber = dim.getString("dimension.number");
                fieldMappings.put(dimensionNumber, dimField);
                // A non-empty tag holds a serialized FilterCondition. CRCondition turns it into a
                // formula against billEntity before its fields are mapped below.
                String conditionTag = dim.getString("dimconditionval_tag");
                if (StringUtils.isNotEmpty(conditionTag)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionTag, FilterCondition.class);
                    CRCondition crCondition = new CRCondition();
                    crCondition.setFilterCondition(filterCondition);
                    // 条件
                    String condition = crCondition.buildFullFormula(billEntity);
                    DimConditionDTO dimConditionDTO = new DimConditionDTO(condition, dimensionNumber);
                    dimConditionDTOS.add(dimConditionDTO);
                    // 取条件字段对应的维度
                    for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
                        String fieldName = simpleFilterRow.getFieldName();
                        // A dotted name refers to a property of another mapped dimension. The part
                        // before the first dot picks that dimension's row, and the rest is the
                        // property, so "a.b.c" gives the property "b.c". Example: "dept.number" on
                        // a database dimension "dept" is read from its source entity under the
                        // alias "dept_condition_number", and the DTO maps "dept.number" to that
                        // alias.
                        if (fieldName.contains(".")) {
                            String[] split = fieldName.split("\\.");
                            String substring = fieldName.substring(fieldName.indexOf(".") + 1);
                            DynamicObject conditionDim = dynamicObjectMap.get(split[0]);
                            String joinKey = conditionDim.getString("dimension.number");
                            String dimType = conditionDim.getString("dimension.dimensiontype");
                            // Only database and assistant-data dimensions get a lookup. A dotted
                            // field on any other dimension type gets no mapping in the DTO.
                            if (FAFDimensionTypeEnum.DATABASE.eq(dimType)) {
                                String source = conditionDim.getString("dimension.dimensionsource.number");
                                String alias = joinKey + "_condition_" + substring;
                                addTransFormMap(source, joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimType)) {
                                String alias = joinKey + "_condition_" + substring;
                                addTransFormMap("bos_assistantdata_detail", joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            }
                        } else {
                            // Fields without a dot are read from the source row under their own
                            // name.
                            dimConditionDTO.addFieldMap(fieldName, fieldName);
                        }
                    }
                }
            }
        }

        // 指标映射及条件处理
        for (DynamicObject measure : measureEntry) {
            // Condition measures keep the raw condition_tag text. Field and dimension-field
            // measures map the measure code to their field. Every other select type is left to
            // buildDefaultMap.
            String selectType = measure.getString("selecttype");
            if (SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
                String condition = measure.getString("condition_tag");
                conditionMap.put(measure.getString("measure.number"), condition);
            } else if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("measurefield"));
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("dimmeasurefield"));
            }
        }
    }

    /**
     * ScriptBuilder builds both a value and a description from the condition; only the script
     * value is returned.
     */
    public String filterToExpress(FilterCondition filterCondition) {
        // 创建公式构建器
        ScriptBuilder scriptBuilder = new ScriptBuilder(billEntity, filterCondition);
        // 构建脚本
        ScriptBuilder.ValueAndDesc buildScripts = scriptBuilder.buildScript();
        return buildScripts.getValue();
    }

    /**
     * 生成select 字段列表
     */
    private void acquireSelectFieldSet() {

        // The source id is always selected. Each mapping then takes one of three routes: a flex
        // property, an ordinary field (possibly "field-prop"), or a prefixed sub-entry field.
        // Every route may rewrite the mapping and record lookups.
        selectFieldSet.add("id");

        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Map<String, EntityType> allEntities = billType.getAllEntities();

        List<String> flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
        // Voucher-type sources always select their entry collection, whether or not any mapping
        // reads from it.
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            selectFieldSet.add("entryentity");
        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            selectFieldSet.add("entries");
        }
        // fieldMappings is changed while its entrySet is being iterated. Every put here replaces
        // the value of a key that already exists, which leaves the HashMap's structure unchanged.
        // Putting a new key inside this loop would throw ConcurrentModificationException, which is
        // why the "$id" keys are merged only after the loop.
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            String dimField = entry.getValue();
            String flexField;
            // Example: with flex property "entries.assgrp" matched, the alias is "assgrp". GL
            // balance sources select just "assgrp", and all other sources select "entries.assgrp
            // as assgrp".
            if ((flexField = matchFlexField(flexProperty, dimField)) != null) {
                String[] flexFieldSplit = flexField.split("\\.");
                String alias = flexFieldSplit.length == 2 ? flexFieldSplit[1] : flexFieldSplit[0];
                if (DataSourceTypeEnum.GLBALANCE == entityType) {
                    selectFieldSet.add(alias);
                } else {
                    selectFieldSet.add(flexField + " as " + alias);
                }
                flexFields.add(alias);
                // The text after the last underscore names the flex type. Example:
                // "prop_t1-number" gives type "t1", and the mapping becomes "prop_t1". Lookup key
                // "t1" records "<dim>$id" → "number as number_ali_drisuf", and extraIdMap points
                // "<dim>$id" at "prop_t1". Without a '-', only the type "t1" is recorded.
                String[] assTypeSplit = dimField.split("_");
                if (assTypeSplit.length > 1) {
                    String field;
                    if (assTypeSplit[assTypeSplit.length - 1].contains("-")) {
                        field = assTypeSplit[assTypeSplit.length - 1].split("-")[0];
                        // 核算维度取值
                        String subField = dimField.split("-")[0];
                        fieldMappings.put(entry.getKey(), subField);
                        addTransFormMap(field, entry.getKey() + "$id",
                            createFieldAsAlias(assTypeSplit[assTypeSplit.length - 1].substring(field.length() + 1))
                        );
                        extraIdMap.put(entry.getKey() + "$id", subField);
                    } else {
                        field = assTypeSplit[assTypeSplit.length - 1];
                    }
                    assTypeSet.add(field);
                }
            } else if (!dimField.startsWith(BizVoucherHelper.PREFIX)) {

                String selectField = dimField;
                // 临时数据源：字段所在分录不是数据源的直接分录时，选择字段需补全上级实体路径
                if (DataSourceTypeEnum.TEMPPORARY == entityType) {
                    String[] fieldSplit = dimField.split("\\.");
                    if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0]) != null
                        && !dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        List<String> entityList = new ArrayList<>(8);
                        IDataEntityType parentEntity = allEntities.get(fieldSplit[0]).getParent();
                        // Walks up from the entry's parent until it reaches the data source,
                        // prepending each entity name. Example: source S, entry E under S,
                        // sub-entry SE under E, field "SE.qty". The parent E is not S, so the list
                        // becomes [E] and the select path becomes "E.SE.qty".
                        while (!dataSourceNumber.equals(parentEntity.getName())) {
                            entityList.add(0, parentEntity.getName());
                            parentEntity = parentEntity.getParent();
                        }
                        entityList.add(dimField);
                        selectField = String.join(".", entityList);
                        fieldMappings.put(entry.getKey(), selectField);
                    } else if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0]) != null
                        && dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        // A field in a direct entry of the source also selects the entry itself,
                        // so its rows are returned.
                        selectFieldSet.add(fieldSplit[0]);
                    }
                }
                // "field-prop" means the value is read from the entity that field references.
                // Example: "entry.material-name" selects and maps "entry.material". It then finds
                // the base entity through the property "material" in allFields and records
                // "<dim>$id" → "name as name_ali_drisuf" under that entity.
                if (selectField.contains("-")) {
                    String field = selectField.split("-")[0];
                    selectFieldSet.add(field);
                    fieldMappings.put(entry.getKey(), field);
                    String[] split = field.split("\\.");
                    IDataEntityProperty property = allFields.get(split[split.length - 1]);
                    String baseEntityId = null;
                    // On voucher sources, comassist1 and comassist2 take their entity from the
                    // first and second comassistentry rows of the model's account table. With no
                    // account table, continue leaves just the bare ID field selected and mapped,
                    // with no lookup and no extraIdMap entry.
                    if ((DataSourceTypeEnum.VOUCHER == entityType || DataSourceTypeEnum.BIZVOUCHER == entityType)
                        && (field.contains("comassist1") || field.contains("comassist2"))) {
                        if (accountTableId == null) {
                            continue;
                        }
                        DynamicObject accountTable =
                            BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable");
                        DynamicObjectCollection comassistEntry =
                            accountTable.getDynamicObjectCollection("comassistentry");

                        DynamicObject comassistRow = null;
                        if (field.contains("comassist1") && comassistEntry != null
                            && !comassistEntry.isEmpty()) {
                            comassistRow = comassistEntry.get(0);
                        } else if (field.contains("comassist2") && comassistEntry != null
                            && comassistEntry.size() > 1) {
                            comassistRow = comassistEntry.get(1);
                        }
                        // A database value source gives its number, and assistant data gives
                        // bos_assistantdata_detail. Any other value source type, or a missing row,
                        // leaves baseEntityId null, so no lookup is recorded.
                        if (comassistRow != null && FAFDimensionTypeEnum.DATABASE.eq(comassistRow.getString("valuesourcetype"))
                            && comassistRow.get("valuesource") != null) {
                            baseEntityId = comassistRow.getString("valuesource.number");
                        } else if (comassistRow != null && FAFDimensionTypeEnum.ASSISTANTDATA.eq(comassistRow.getString("valuesourcetype"))) {
                            baseEntityId = "bos_assistantdata_detail";
                        }
                    } else {
                        // Outside comassist fields, only a BasedataProp yields an entity. Any
                        // other property type gets no lookup.
                        if (property instanceof BasedataProp) {
                            baseEntityId = ((BasedataProp)property).getBaseEntityId();
                        }
                    }
                    if (StringUtils.isNotEmpty(baseEntityId)) {
                        // 字段格式为 属性-取值属性，如 basedata1-number
                        addTransFormMap(baseEntityId, entry.getKey() + "$id",
                            createFieldAsAlias(selectField.substring(field.length() + 1)));
                        extraIdMap.put(entry.getKey() + "$id", field);
                    }
                } else {
                    // Fields without '-' are selected as they are, and the mapping keeps any path
                    // that was rewritten above.
                    selectFieldSet.add(selectField);
                }
            } else {
                // "dim_" fields are sub-entry flex values and are not selected directly. The text
                // after "dim_" and before "-" names the lookup key, which rebuildTransFormMap later
                // resolves to an entity.
                if (dimField.contains("-")) {
                    // A prefixed field is never selected itself. With a '-', the mapping is cut to
                    // the part before it, and the lookup is keyed by the text between the prefix
                    // and the '-'. Example: prefix plus "k1-number" gives key "k1" with "<dim>$id"
                    // → "number as number_ali_drisuf". Without a '-', the mapping stays untouched.
                    String field = dimField.split("-")[0];
                    fieldMappings.put(entry.getKey(), field);
                    extraIdMap.put(entry.getKey() + "$id", field);
                    addTransFormMap(field.substring(BizVoucherHelper.PREFIX.length()), entry.getKey() + "$id",
                        createFieldAsAlias(dimField.substring(field.length() + 1)));
                }
            }
        }

        // Each measure condition is parsed against the data source entity. The sub-entry flex
        // values it uses join subEntryFlexSet, and the properties it reads join the select list.
        for (String conditionDesc : conditionMap.values()) {
            // 代入过滤条件
            CalculateCondition condition = new CalculateCondition(dataSourceNumber, conditionDesc);
            // 解析条件中 子分录字段
            subEntryFlexSet.addAll(condition.getSubEntryFlexFieldValue());
            selectFieldSet.addAll(condition.parseProperty());
        }

        // The sub-entry flexfield and value paths are removed from the select list even when a
        // condition added them.
        selectFieldSet.removeAll(needRemoveField);

        // 需要处理ai_asstacttype/bos_assistantdata_detail的维度转换
        rebuildTransFormMap();

        // The merge happens only after the loop above, and it makes each "<dim>$id" column read
        // from its referenced ID field.
        fieldMappings.putAll(extraIdMap);
    }

    /**
     * 获取不同级别的指标map，key为指标层级，value为指标字段列表
     */
    private Map<Integer, Set<String>> getLevelMeasureMap() {
        // 分录/子分录/头指标
        Map<Integer, Set<String>> levelMeasureMap = new HashMap<>(3);
        // A measure's level depends on where the last segment of its field is declared: 3 if the
        // parent is a sub-entry, 2 if it is another entry, and 1 if it is the source header.
        // Fields not found in the source metadata are skipped, as are condition and default
        // measures, which have no field.
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            String measureField = null;
            if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("measurefield");
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("dimmeasurefield");
            }
            if (measureField != null) {
                // Example: "entry.amount", where amount is declared on entry and entry is not the
                // source, gets level 2.
                int level = 1;
                String[] fieldSplit = measureField.split("\\.");
                if (allFields.get(fieldSplit[fieldSplit.length - 1]) != null) {
                    if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof SubEntryType) {
                        level = 3;
                    } else if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof EntityType
                        && !allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName()
                        .equals(dataSourceNumber)) {
                        level = 2;
                    }
                    addLevelMeasureMap(levelMeasureMap, level, measureField);
                }
            }
        }
        return levelMeasureMap;
    }

    /**
     * Creates the level's set on first use. A field listed twice in one level is kept only once.
     */
    private void addLevelMeasureMap(Map<Integer, Set<String>> levelMeasureMap, Integer level, String value) {
        if (levelMeasureMap.get(level) == null) {
            levelMeasureMap.put(level, new HashSet<>(Collections.singletonList(value)));
        } else {
            levelMeasureMap.get(level).add(value);
        }
    }

    /**
     * Only dimensions with no mapped field get a default. The text is converted by the type of the
     * detail table column: Long, a date in yyyy-MM-dd, Integer, or plain string otherwise. Text
     * that fails to parse is logged and left out of the map, so that dimension has no default.
     */
    private void buildDefaultMap() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Dropping the "t_" prefix from tableNumber gives back the detail entity number.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tableNumber.substring(2));
        RowMeta rowMeta = ORM.create().createRowMeta(dataEntityType.getName(),
            String.join(",", dataEntityType.getAllFields().keySet()));
        DynamicObjectCollection dimMapEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject dimMap : dimMapEntry) {
            if (StringUtils.isEmpty(dimMap.getString("dimensionfield"))) {
                String defaultValue = dimMap.getString("dimdefaultvalue");
                if (StringUtils.isNotEmpty(defaultValue)) {
                    String dimNumber = dimMap.getString("dimension.number");
                    // The dimension code must be a field of the detail entity, because getField's
                    // result is used without a check.
                    if (DataType.LongType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Long.parseLong(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.TimestampType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, format.parse(defaultValue));
                        } catch (ParseException e) {
                            logger.info("ParseException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.IntegerType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Integer.parseInt(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else {
                        defaultValueMap.put(dimNumber, defaultValue);
                    }

                }
            }
        }

        // Default-value measures store their BigDecimal default whether or not it is zero.
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            if (SelectTypeEnum.DEFAULTVALUE.getCode().equals(selectType)) {
                defaultValueMap.put(measure.getString("measure.number"), measure.getBigDecimal("measuredefaultvalue"));
            }
        }
    }

    /**
     * Reads the model's dimension entries by necessity. The org and period dimensions give their
     * codes, and the account dimension gives its group id as the account table. If several rows
     * share a necessity, the last one wins.
     */
    public final void parseModel() {
        // 提取组织、期间维度编码及科目表
        DynamicObjectCollection dimEntry = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                // 组织维度
                orgNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                // 期间维度
                periodNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.get("necessity_dim"))) {
                accountTableId = dim.getDynamicObject("dimension").getLong("group_id");
            }
        }
    }

    /**
     * 数据源过滤条件
     */
    public QFilter[] buildQFilter(boolean selectSubEntry) {

        // Combines the scheme's time filters, the data source's configured filter, type-group
        // filters for dimensions, and an optional sub-entry filter. It reads state set by the
        // constructor, so call it only after construction has finished.
        List<QFilter> qFilterList = new ArrayList<>(10);
        DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(scheme);
        // Date-mode runs filter by startDate and endDate; every other time type filters by
        // periodIds.
        if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, startDate, endDate));
        } else {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, periodIds));
        }
        // The configured filter is added only when the data source has one.
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        QFilter dataSourceQFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dataSourceId);
        if (dataSourceQFilter != null) {
            qFilterList.add(dataSourceQFilter);
        }
        List<String> flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);

        // 维度设置了分类字段时，按维度分组过滤维度来源数据
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            String dimField = dimMap.getString("dimensionfield");
            // Only ordinary mapped fields get a type filter. If the dimension has a typefield
            // other than periodtype, the source entity's primary keys whose type equals the
            // dimension's group id are queried. The mapped field must be one of those keys.
            if (StringUtils.isNotEmpty(dimField) && !dimField.startsWith(BizVoucherHelper.PREFIX)
                && matchFlexField(flexProperty, dimField) == null) {
                DynamicObject dimension = dimMap.getDynamicObject("dimension");
                String typeField = dimension.getString("typefield");
                if (StringUtils.isNotEmpty(typeField) && !"periodtype".equals(typeField)) {
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(
                        dimension.getString("dimensionsource.number"),
                        new QFilter[]{new QFilter(typeField, "=", dimension.get("group.id"))}, null, -1);
                    qFilterList.add(new QFilter(dimField, "in", primaryKeys));
                }
            }
        }

        // 业务凭证只取需要的子单据体弹性域
        if (selectSubEntry && DataSourceTypeEnum.BIZVOUCHER == entityType && !subEntryFlexSet.isEmpty()) {
            // Added only when the caller asks for it, the source is a business voucher and
            // sub-entry keys are known. It keeps just the sub-entry rows for those flex keys.
            qFilterList.add(new QFilter("entryentity.subentryentity.flexfield", "in", subEntryFlexSet));
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * Keeps the text between the prefix and the first '-' of each prefixed dimension field and
     * dimension-measure field. Example: prefix plus "k1-name" adds "k1". Only business-voucher
     * sources add anything.
     */
    private void initSubEntryFlexSet(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            String dimField = dimMap.getString("dimensionfield");
            // 子单据体取值+过滤条件
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField)
                && dimField.startsWith(BizVoucherHelper.PREFIX)) {
                subEntryFlexSet.add(dimField.substring(BizVoucherHelper.PREFIX.length()).split("-")[0]);
            }
        }
        DynamicObjectCollection meaMapCollection = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject obj : meaMapCollection) {
            String dimField = obj.getString("dimmeasurefield");
            // 子单据体取值+过滤条件
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField)
                && dimField.startsWith(BizVoucherHelper.PREFIX)) {
                subEntryFlexSet.add(dimField.substring(BizVoucherHelper.PREFIX.length()).split("-")[0]);
            }
        }
    }

    /**
     * The layout has id, sourcebillid and every model dimension and measure code, typed from the
     * detail entity. A Long column follows for each "$id" key not already present, then a String
     * column for each source-side multi-class type alias, and those aliases are also added to
     * fieldMappings. Infos from appendSelectFields appear only if it ran first.
     */
    public RowMeta buildNewRowMeta() {
        DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = model.getDynamicObjectCollection("measure_entry");
        Set<String> fieldSet = new HashSet<>(dimensionEntry.size() + measureEntry.size());

        fieldSet.add("id");
        fieldSet.add("sourcebillid");
        for (DynamicObject dimEntry : dimensionEntry) {
            DynamicObject dim = dimEntry.getDynamicObject("dimension");
            fieldSet.add(dim.getString("number"));
        }

        for (DynamicObject meaEntry : measureEntry) {
            DynamicObject measure = meaEntry.getDynamicObject("measure");
            fieldSet.add(measure.getString("number"));
        }

        RowMeta modelRowMeta = FAFDataSyncUtil.getModelRowMeta(
            AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")), fieldSet);
        Set<String> extraIdSet = extraIdMap.keySet();
        Field[] fields = modelRowMeta.getFields();
        List<Field> newFieldList = new ArrayList<>(Arrays.asList(fields));
        for (String extraId : extraIdSet) {
            // Set.add returns false for a name that is already present, so an extra ID that
            // matches a model field is not added twice.
            if (fieldSet.add(extraId)) {
                newFieldList.add(new Field(extraId, DataType.LongType));
            }
        }

        // Only infos with the original-field flag are added, and each alias is added once.
        for (MultiClassDimensionInfo info : multiClassDimensionInfoList) {
            if (info.isIfOriginalField() && !fieldSet.contains(info.getItemClassTypeAlias())) {
                fieldSet.add(info.getItemClassTypeAlias());
                newFieldList.add(new Field(info.getItemClassTypeAlias(), DataType.StringType));
                fieldMappings.put(info.getItemClassTypeAlias(), info.getItemClassTypeField());
            }
        }

        return new RowMeta(newFieldList.toArray(new Field[0]));
    }

    /**
     * Each row field becomes a detail table column named "f" plus the field name. The fixed status
     * columns get literal values, and fsourceformid gets formId.
     */
    public String getInsertSQL(RowMeta rowMeta, String formId) {
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        for (String fieldName : rowMeta.getFieldNames()) {
            builder.insert("f" + fieldName);
        }
        return builder.insert("fcollectstatus", "0").insert("foperationstatus", OperationStatusEnum.UNUSED.getCodeString()).insert("fdatastatus", "0")
            .insert("fdel", "0").insert("fsituationtype", "0").insert("foffstatus", "0")
            .insert("fsourceformid", formId).toInsertSQL();
    }

    /**
     * Returns the first property in list order that the field starts with, so a shorter property
     * listed earlier wins over a longer one that shares its start. A null list or no match gives
     * null.
     */
    private String matchFlexField(List<String> flexFields, String dimField) {
        if (flexFields == null) {
            return null;
        }
        for (String flexfield : flexFields) {
            if (dimField.startsWith(flexfield)) {
                return flexfield;
            }
        }
        return null;
    }

    /**
     * Joined with commas in HashSet iteration order, which is not stable across runs.
     */
    public String getSelectFields() {
        return String.join(",", selectFieldSet);
    }

    public QFilter[] buildGlAssistFilter() {
        return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
    }

    /**
     * GL assist entities filter on asstype and flex aux-prop entities on auxproptype, both with
     * the given set. Any other entity gets an empty array, meaning no filter.
     */
    public QFilter[] buildGlAssistFilter(String sourceNumber, Set<String> assTypeSet) {
        if (sourceNumber.startsWith("gl_assist")) {
            return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
        } else if (sourceNumber.startsWith("bd_flexauxprop")) {
            return new QFilter[]{new QFilter("auxproptype", "in", assTypeSet)};
        } else {
            return new QFilter[0];
        }
    }

    public Long getModelId() {
        return model.getLong("id");
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    /**
     * Picks the entry collection name. Vouchers use fixed names. A temporary source uses the first
     * path segment of some level-2 measure, and in HashSet order that can be any of them when
     * several entries hold measures. In every other case the field keeps its previous value, which
     * starts as null.
     */
    public FAFDataSyncPOJO buildPaDataSyncPOJO() {
        Map<Integer, Set<String>> levelMeasureMap = getLevelMeasureMap();
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            entryEntityNumber = "entryentity";
        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            entryEntityNumber = "entries";
        } else if (DataSourceTypeEnum.TEMPPORARY == entityType && levelMeasureMap.get(2) != null) {
            // Example: a level-2 measure "entry.amount" gives "entry".
            Optional<String> first = levelMeasureMap.get(2).stream().findFirst();
            entryEntityNumber = first.isPresent() ? first.get().split("\\.")[0] : "";
        }

        FAFDataSyncPOJO syncPOJO = new FAFDataSyncPOJO(fieldMappings, conditionMap, defaultValueMap, dataSourceNumber,
            flexFields, entryEntityNumber, subEntryFlexSet, scheme.getLong("id"), levelMeasureMap);

        // Date conversion is attached only when the transformer reports a target field, and it
        // converts into the period dimension.
        DateConversionTransFormer dateTrans =
            new DateConversionTransFormer(scheme, Arrays.stream(periodIds).map(o -> (Long)o)
                .collect(Collectors.toSet()));
        if (StringUtils.isNotEmpty(dateTrans.getTargetField())) {
            syncPOJO.setDateConversionFiled(periodNumber);
            syncPOJO.setDateTransFormer(dateTrans);
        }
        return syncPOJO;
    }

    /**
     * The two link fields have the entity number appended to their names, so each joined entity
     * yields distinct column names. The value field is String for entities whose number ends in
     * "txt" and Long otherwise. Other entity prefixes get no link fields.
     */
    public FAFJoinLinkInfo buildGLAssistJoinLinkInfo(String leftField, String entityNumber) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(entityNumber);
        link.setLeftField(leftField);
        link.setRightField("hg");
        if (entityNumber.startsWith("gl_assist")) {
            link.addLinkField("asstype" + entityNumber, DataType.StringType);
            link.addLinkField("assval" + entityNumber,
                entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType);
        } else if (entityNumber.startsWith("bd_flexauxprop")) {
            link.addLinkField("auxproptype" + entityNumber, DataType.StringType);
            link.addLinkField("auxpropval" + entityNumber,
                entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType);
        }
        return link;
    }

    /**
     * Joins the business-voucher sub-entry table on entryid and brings flexfield and value as
     * strings. buildSubEntryRowMeta() describes the same three columns.
     */
    public FAFJoinLinkInfo buildSubEntryJoinLinkInfo(String leftField) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName("t_ai_bizvouchersubentry");
        link.setLeftField(leftField);
        link.setRightField("entryid");
        link.addSubLinkField("flexfield", DataType.StringType);
        link.addSubLinkField("value", DataType.StringType);
        return link;
    }

    public RowMeta buildSubEntryRowMeta() {
        return new RowMeta(new String[]{"entryid", "flexfield", "value"},
            new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType});
    }

    /**
     * Each selected field is typed from the entity's metadata, then a last column named after the
     * entity itself is typed with idDataType. Every selected name must be a field of the entity.
     */
    public RowMeta buildSubEntryRowMeta(String entityNumber, Set<String> selectFieldSet, DataType idDataType) {

        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, String.join(",", selectFieldSet));

        List<String> fields = new ArrayList<>(selectFieldSet.size() + 1);
        List<DataType> dataTypeList = new ArrayList<>(selectFieldSet.size() + 1);
        for (String s : selectFieldSet) {
            fields.add(s);
            dataTypeList.add(rowMeta.getField(s).getDataType());
        }
        fields.add(entityNumber);
        dataTypeList.add(idDataType);
        return new RowMeta(fields.toArray(new String[0]), dataTypeList.toArray(new DataType[0]));
    }

    /**
     * Deletes the detail rows for the run's orgs plus either its periods or its date range on the
     * period column. Any other time type deletes by org only. When the summary entity has
     * importbatch, the delete is also limited by fimportbatch.
     */
    public FAFExecuteDB getRollbackExcuteDBs() {
        FAFSQLBuilder deleteModelData = new FAFSQLBuilder(tableNumber).where()
            .in("f" + orgNumber, orgIds.length).params(orgIds);
        if (TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            // 期间
            deleteModelData.in("f" + periodNumber, periodIds.length).params(periodIds);
        } else if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            // 日期
            deleteModelData.betweenAnd("f" + periodNumber, DataType.TimestampType).params(startDate).params(endDate);
        }
        String entityName = AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // importbatch is checked on the summary entity even though the delete targets the detail
        // table.
        if (dataEntityType.getProperty("importbatch") != null) {
            logger.info("getRollbackExecuteDBs add filter which importbatch is empty");
            deleteModelData.eq("fimportbatch", "' '");
        }
        return new FAFExecuteDB("fias", deleteModelData.toDeleteSQL(), deleteModelData.getParams());
    }

    public FAFExecuteDB getRollbackCollectExecuteDBs() {
        FAFSQLBuilder delete_model_data = new FAFSQLBuilder(collectTableNumber).where()
            .in("f" + orgNumber, orgIds.length).params(orgIds);
        // Same shape as the detail rollback but on the collect table. The date branch runs only
        // when both dates are non-null, and otherwise it deletes by org only.
        if (TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            // 期间
            delete_model_data.in("f" + periodNumber, periodIds.length).params(periodIds);
        } else if (startDate != null && endDate != null && TimeTypeEnum.DATE.getCode().equals(timeType)) {
            // 日期
            delete_model_data.betweenAnd("f" + periodNumber, DataType.TimestampType).params(startDate, endDate);
        }

        return new FAFExecuteDB("fias", delete_model_data.toDeleteSQL(), delete_model_data.getParams());
    }

    /**
     * Returns null for runs that are not by period, so callers must check the result. For period
     * runs, it sets billstatus and adjuststatus on the pa_dataadjust rows that match this model,
     * its orgs and its periods.
     */
    public FAFExecuteDB getDataAdjustResetExecuteDBs() {
        // 非按期间取数时不处理
        if (!TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            return null;
        }
        MainEntityType dataAdjustDT = MetadataServiceHelper.getDataEntityType("pa_dataadjust");
        Map<String, IDataEntityProperty> fields = dataAdjustDT.getFields();
        FAFSQLBuilder update_dataAdjust = new FAFSQLBuilder(dataAdjustDT.getAlias())
            .set(fields.get("billstatus").getAlias(), "'A'")
            .set(fields.get("adjuststatus").getAlias(), "'1'").where()
            .eq(fields.get("analysismodel").getAlias(), new LongType()).params(model.getPkValue())
            .in(fields.get("createorg").getAlias(), orgIds.length).params(orgIds)
            .in(fields.get("period").getAlias(), periodIds.length).params(periodIds);
        return new FAFExecuteDB("fias", update_dataAdjust.toUpdateSQL(), update_dataAdjust.getParams());
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public DataSourceTypeEnum getEntityType() {
        return entityType;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public boolean isHaveTime() {
        return haveTime;
    }

    /**
     * Parses each element's toString, so both Long and numeric String IDs work. Duplicates
     * collapse.
     */
    public Set<Long> getOrgIdSet() {
        return Arrays.stream(orgIds).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public Set<Long> getPeriodIdSet() {
        return Arrays.stream(periodIds).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public boolean isCreateStamp() {
        return createStamp;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    public Object[] getOrgIds() {
        return orgIds;
    }

    public Object[] getPeriodIds() {
        return periodIds;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public QFilter[] getqFilter() {
        return qFilter;
    }

    public String getCollectTableNumber() {
        return collectTableNumber;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Set<String> getAssTypeSet() {
        return assTypeSet;
    }

    /**
     * 获取数据源同步模式，仅合并报表数据源读取配置
     **/
    public boolean getSyncType() {
        // Only BCM sources read synctype, from the pa_datasourceconfig row of the scheme's
        // datasource_id. That row must exist because the query result is used without a check.
        // Every other source gets false.
        if (entityType == DataSourceTypeEnum.BCM) {
            DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("pa_datasourceconfig", "synctype", new QFilter("id", "=",
                    scheme.get("datasource_id")).toArray());
            return dynamicObject.getBoolean("synctype");
        }
        return false;
    }

    /**
     * 维护需要转换的字段映射关系
     **/
    public void addTransFormMap(String key, String sourceNumber, String propertyNumber) {
        // Appends propertyNumber to the comma list stored under key and sourceNumber, skipping an
        // exact duplicate. Example: adding "name as n" and then "number as m" for the same pair
        // gives "name as n,number as m", and adding "name as n" again changes nothing.
        if (transFormMap.get(key) == null) {
            HashMap<String, String> propertyMap = new HashMap<>(5);
            propertyMap.put(sourceNumber, propertyNumber);
            transFormMap.put(key, propertyMap);
        } else {
            Map<String, String> sourcePropertyMap = transFormMap.get(key);
            // The check compares whole clauses, so "name as n" is not treated as a duplicate of
            // "name as n2".
            if (StringUtils.isNotEmpty(sourcePropertyMap.get(sourceNumber))) {
                boolean exist =
                    Arrays.asList(sourcePropertyMap.get(sourceNumber).split(",")).contains(propertyNumber);
                if (exist) {
                    return;
                }
                sourcePropertyMap.put(sourceNumber, sourcePropertyMap.get(sourceNumber) + "," + propertyNumber);
            } else {
                sourcePropertyMap.put(sourceNumber, propertyNumber);
            }
        }
    }

    public Map<String, Map<String, String>> getTransFormMap() {
        return transFormMap;
    }

    public List<DimConditionDTO> getDimConditionDTOS() {
        return dimConditionDTOS;
    }

    /**
     * Re-keys lookups from flex keys to real entity numbers, then records the type fields of
     * multi-class base data found on those entities.
     */
    public void rebuildTransFormMap() {

        // Keys that are flex types in assTypeSet are looked up in bos_flex_property, limited to
        // value types 1 and 2. Each inner map moves under its value source entity, and the flex
        // key is removed.
        Set<String> assTypeKeys = new HashSet<>(transFormMap.keySet());
        assTypeKeys.retainAll(assTypeSet);
        if (!assTypeKeys.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("bos_flex_property",
                "flexfield, valuesource", new QFilter[]{new QFilter("flexfield", "in", assTypeKeys)
                    .and("valuetype", "in", new String[]{"1", "2"})});

            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfield"));
                // Merged into a map already under the entity key, so earlier lookups are kept.
                if (transFormMap.containsKey(entity)) {
                    // If two flex types lead to the same entity with the same "$id" target, putAll
                    // lets the later clause list replace the earlier one.
                    transFormMap.get(entity).putAll(propertyMap);
                } else {
                    transFormMap.put(entity, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfield"));
            }
        }

        // Keys that are sub-entry flex keys go through ai_asstacttype instead. Data type 1 moves
        // them under the value source entity; any other returned type moves them under
        // bos_assistantdata_detail.
        Set<String> aiAssType = new HashSet<>(transFormMap.keySet());
        aiAssType.retainAll(subEntryFlexSet);
        if (!aiAssType.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("ai_asstacttype",
                "flexfiled, datatype, valuesource", new QFilter[]{new QFilter("flexfiled", "in", aiAssType)
                    .and("datatype", "in", new String[]{"1", "2"})});

            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfiled"));
                String dataType = dyn.getString("datatype");
                String key;
                // 基础资料
                if ("1".equals(dataType)) {
                    key = entity;
                } else {
                    key = "bos_assistantdata_detail";
                }
                if (transFormMap.containsKey(key)) {
                    transFormMap.get(key).putAll(propertyMap);
                } else {
                    transFormMap.put(key, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfiled"));
            }
        }

        // 收集多类别基础资料维度的类型字段信息
        for (Map.Entry<String, Map<String, String>> targetSourceEntry : transFormMap.entrySet()) {
            // Metadata is loaded for every outer key, so after the re-keying above each remaining
            // key must be an entity number.
            String entityNumber = targetSourceEntry.getKey();
            Map<String, String> targetSource = targetSourceEntry.getValue();
            Map<String, IDataEntityProperty> allFields =
                EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();

            for (Map.Entry<String, String> entry : targetSource.entrySet()) {
                String targetAlias = entry.getKey();
                // Only the property before the first " as " is inspected. For "a as x,b as y" that
                // is "a", so only the first clause of a list is checked.
                String propName = entry.getValue().split(" as ")[0].trim();
                // 维度字段为多级展开字段
                if (propName.contains(".")) {
                    // For "ref.prop", ref must be a base data property of the lookup entity. prop
                    // is checked on the referenced entity, and the type field becomes "ref." plus
                    // the type property name.
                    String[] split = propName.split("\\.");
                    String baseEntityId = ((BasedataProp)allFields.get(split[0])).getBaseEntityId();
                    Map<String, IDataEntityProperty> baseEntityProps =
                        EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
                    if (baseEntityProps.get(split[1]) instanceof ItemClassProp && targetAlias.contains("$id")) {
                        // Removes the three-character "$id" suffix: "dept$id" gives "dept".
                        String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                        String dimensionEntity = getDimensionEntityName(dimensionName);
                        ItemClassTypeProp typeProp =
                            EntityUtils.getItemClassTypeProp((ItemClassProp)baseEntityProps.get(split[1]));
                        if (dimensionEntity != null && typeProp != null) {
                            String typeField = split[0] + "." + typeProp.getName();
                            multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity,
                                entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                        }
                    }
                    continue;
                }
                if (allFields.get(propName) instanceof ItemClassProp && targetAlias.contains("$id")) {
                    String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                    String dimensionEntity = getDimensionEntityName(dimensionName);
                    ItemClassTypeProp typeProp =
                        EntityUtils.getItemClassTypeProp((ItemClassProp)allFields.get(propName));
                    if (dimensionEntity != null && typeProp != null) {
                        String typeField = typeProp.getName();
                        multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity,
                            entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                    }
                }
            }
        }
    }

    /**
     * Example: "name" gives "name as name_ali_drisuf".
     */
    public String createFieldAsAlias(String selectField) {
        return selectField + " as " + selectField + "_ali_drisuf";
    }

    /**
     * For each transfer that has a type property, that property is selected from the source and
     * recorded with the flag true and the alias "typeProp$" plus the data source number.
     * buildNewRowMeta later adds these as String columns.
     */
    public void appendSelectFields(List<DataSyncTransfer> dataTransfers) {
        for (DataSyncTransfer transfer : dataTransfers) {
            if (StringUtils.isNotEmpty(transfer.getSourceFieldTypePropName())) {
                selectFieldSet.add(transfer.getSourceFieldTypePropName());
                multiClassDimensionInfoList.add(new MultiClassDimensionInfo(transfer.getFieldName(),
                    transfer.getTargetFieldEntityname(),
                    transfer.getSourceFieldTypePropName() + "$" + dataSourceNumber,
                    transfer.getSourceFieldTypePropName(),
                    dataSourceNumber, true));
            }
        }
    }

    public List<MultiClassDimensionInfo> getMultiClassDimensionInfoList() {
        return multiClassDimensionInfoList;
    }

    /**
     * Rebuilds the number-to-dimension map on each call. It returns the dimension source id only
     * for database-type dimensions and null otherwise. The number must belong to a mapped
     * dimension, since the row is read without a null check.
     */
    public String getDimensionEntityName(String dimensionNumber) {
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        Map<String, DynamicObject> dynamicObjectMap =
            dimEntry.stream()
                .collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn.getDynamicObject("dimension")));
        DynamicObject dimension = dynamicObjectMap.get(dimensionNumber);
        if (FAFDimensionTypeEnum.DATABASE.eq(dimension.getString("dimensiontype"))) {
            return dimension.getString("dimensionsource.id");
        }
        return null;
    }
}
