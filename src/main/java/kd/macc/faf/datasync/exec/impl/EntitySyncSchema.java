/*
 * Builds the extraction plan for an entity data source: which source fields to select, which org
 * and period or date filters to apply, and the ORM inputs that read the data. When each dimension
 * mapping is created, it is resolved to either a flex field or a plain entity property. The later
 * filters and column lists derive from those mappings and the data transfers. getInputs and
 * getDimInput share getSourceQFilters, which joins the data source's own filters with org and
 * period or date filters. Other helpers detect header-level measures that need per-document
 * de-duplication and list the decimal fields usable as measures.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;

/**
 * 实体数据源（单据、凭证、业务凭证、临时表）的取数方案
 */
public class EntitySyncSchema extends DataSyncSchema<DataSource> {

    private static final long serialVersionUID = 1L;

    /**
     * 业务凭证子分录弹性域的分录 ID 列
     */
    private static final String ENTRY_ID_DIM = "_entryid_dim";

    public EntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    private EntityDataSource entityDataSource() {
        return (EntityDataSource) getDataSource();
    }

    /**
     * 来源为弹性域字段（弹性域路径_fNNNN）时按弹性域取值，否则取来源属性
     */
    @Override
    protected DataSyncDimension createSyncDimension(DynamicObject mapEntry) {
        DataSyncDimension syncDimension = super.createSyncDimension(mapEntry);
        // When several flex entries match, only the first in the map's iteration order is used,
        // and the source number is replaced by that entry's key.
        Map<String, FlexSourceField> flexFields = entityDataSource().getFlexField(syncDimension.getSourceNumber());
        if (!flexFields.isEmpty()) {
            Map.Entry<String, FlexSourceField> flex = flexFields.entrySet().iterator().next();
            syncDimension.setSourceNumber(flex.getKey());
            syncDimension.setSourceFlexField(flex.getValue());
        } else {
            // The property resolved here is the one getParamsQFilters later tests for a
            // DateTimeProp period source.
            syncDimension.setSourceProperty(entityDataSource().getFieldType(syncDimension.getSourceNumber()));
        }
        return syncDimension;
    }

    /**
     * 来源为弹性域的维度
     */
    public Map<String, DataSyncDimension> getFlexDataSyncDimensionMap() {
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        getSyncDimensionMap().forEach((number, dimension) -> {
            // Only dimensions created with a flex field are kept, in the base map's order.
            if (dimension.getFlexField() != null) {
                map.put(number, dimension);
            }
        });
        return map;
    }

    /**
     * 业务凭证子分录弹性域（dim_ 来源）的弹性域标识，不带 dim_ 前缀
     */
    public Set<String> getDimFlexFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            String source = transfer.getSourceFieldName();
            // A null source is ignored; matching sources have the BizVoucherHelper prefix cut off,
            // and the set drops duplicates.
            if (source != null && source.startsWith(BizVoucherHelper.PREFIX)) {
                fields.add(source.substring(BizVoucherHelper.PREFIX.length()));
            }
        }
        return fields;
    }

    /**
     * 子分录弹性域的值：分录ID(entryid)、弹性域(flexfield)、值(value)，没有 dim_ 来源时为 null
     */
    public Input getDimInput(DataSyncParams params) {
        Set<String> dimFlexFields = getDimFlexFields();
        // Returns null both when no prefixed sources exist and when the source is not a business
        // voucher, so callers must check before using the result.
        if (dimFlexFields.isEmpty() || DataSourceTypeEnum.BIZVOUCHER != getDataSource().getType()) {
            return null;
        }
        List<QFilter> filters = getSourceQFilters(params);
        // Uses the same org and period filters as the main input, narrowed to subentries whose
        // flex field is one the transfers reference.
        filters.add(new QFilter("entryentity.subentryentity.flexfield", "in", dimFlexFields));
        return new OrmInput("faf-sync-data-dim-input", getDataSource().getEntityNumber(),
            "entryentity.id as entryid,entryentity.subentryentity.flexfield as flexfield,entryentity.subentryentity.value as value",
            filters.toArray(new QFilter[0]));
    }

    /**
     * 取自单据头的度量：分录展开后一张单据有多行，只计一次
     */
    public List<DataSyncTransfer> getMultiEntryDataTransfers() {
        List<DataSyncTransfer> transfers = new ArrayList<>();
        MainEntityType entityType = entityDataSource().getMainEntityType();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            // A transfer counts as header-level only when its source resolves to a decimal
            // property whose parent is the main entity type; an unresolved source gives null and
            // fails the instanceof test.
            IDataEntityProperty property = entityDataSource().getFieldType(transfer.getSourceFieldName());
            if (property instanceof DecimalProp && property.getParent() == entityType) {
                transfers.add(transfer);
            }
        }
        return transfers;
    }

    /**
     * 同时取单据头度量及分录字段时按单据去重
     */
    public boolean isConfigMultiEntry() {
        if (getMultiEntryDataTransfers().isEmpty()) {
            return false;
        }
        MainEntityType entityType = entityDataSource().getMainEntityType();
        // Each select entry is looked up by its text before the first space, so "entryentity.id as
        // _entryid_dim" is checked as entryentity.id; any resolved field below the main entity
        // means rows expand per entry.
        return getSelectFieldSet().stream().map(field -> entityDataSource().getFieldType(field.split(" ")[0]))
            .anyMatch(property -> property != null && property.getParent() != entityType);
    }

    public DataSyncCondition getDataSyncCondition() {
        return new DataSyncCondition(getDimensionMapEntry());
    }

    private Set<String> getSelectFieldSet() {
        Set<String> fields = new LinkedHashSet<>();
        // id is inserted first, and the linked set keeps later duplicate sources from repeating a
        // column.
        fields.add("id");
        for (DataSyncTransfer transfer : getDataTransfers()) {
            String source = transfer.getSourceFieldName();
            // Type 4 transfers add all their source fields. Types 1 and 6 add their source field
            // plus its type property when one is named. Prefixed sources are left to getDimInput,
            // and every other type adds nothing.
            if ("4".equals(transfer.getTransferType())) {
                fields.addAll(transfer.getSourceFields());
            } else if (StringUtils.isNotEmpty(source) && !source.startsWith(BizVoucherHelper.PREFIX)
                && ("1".equals(transfer.getTransferType()) || "6".equals(transfer.getTransferType()))) {
                fields.add(source);
                if (StringUtils.isNotEmpty(transfer.getSourceFieldTypePropName())) {
                    fields.add(transfer.getSourceFieldTypePropName());
                }
            }
        }
        if (!getDimFlexFields().isEmpty()) {
            fields.add("entryentity.id as " + ENTRY_ID_DIM);
        }
        return fields;
    }

    /**
     * 数据源查询字段
     */
    public String getSelectFields() {
        return String.join(",", getSelectFieldSet());
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<QFilter> filters = getSourceQFilters(params);
        OrmInput input = new OrmInput("faf-sync-data-entity-input", getDataSource().getEntityNumber(), getSelectFields(),
            filters.toArray(new QFilter[0]));
        // The result is one group holding one input.
        return Collections.singletonList(Collections.singletonList(input));
    }

    private List<QFilter> getSourceQFilters(DataSyncParams params) {
        // getQFilters must return a list that accepts addAll, since the org and period or date
        // filters are appended to it.
        List<QFilter> filters = getDataSource().getQFilters();
        Object[] orgIds = params.getOrgIdSet().toArray();
        // Any time type other than DATE is treated as period-based and filtered by period ids.
        if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
            filters.addAll(getParamsQFilters(orgIds, params.getStartDate(), params.getEndDate()));
        } else {
            filters.addAll(getParamsQFilters(orgIds, params.getPeriodIdSet().toArray()));
        }
        return filters;
    }

    /**
     * 映射到模型组织维的来源字段
     */
    public String getSourceOrgNumber() {
        return getSourceNumber(syncModel.getOrgNumber());
    }

    private String getSourceNumber(String dimensionNumber) {
        DataSyncDimension dimension = getSyncDimensionMap().get(dimensionNumber);
        return dimension == null ? null : dimension.getSourceNumber();
    }

    /**
     * 度量的来源字段
     */
    public Set<String> getSourceMeasures() {
        Set<String> measures = new LinkedHashSet<>(syncModel.getOrdinaryMeasure());
        // Keeps only direct transfers (type 1) whose target is an ordinary model measure and
        // returns their source fields in transfer order.
        return getDataTransfers().stream().filter(t -> measures.contains(t.getFieldName()) && "1".equals(t.getTransferType()))
            .map(DataSyncTransfer::getSourceFieldName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Collection<QFilter> getParamsQFilters(Object[] orgIds, Object[] periodIds) {
        List<QFilter> filters = orgFilters(orgIds);
        DataSyncDimension period = getSyncDimensionMap().get(syncModel.getPeriodNumber());
        // No period filter is added when the model period is unmapped, has no source field, or no
        // period ids are given; the query then spans all periods.
        if (period != null && StringUtils.isNotEmpty(period.getSourceNumber()) && periodIds != null && periodIds.length > 0) {
            if (period.getSourceProperty() instanceof DateTimeProp) {
                Set<Long> periodIdSet = new LinkedHashSet<>();
                for (Object periodId : periodIds) {
                    // The cast requires every period id to be a Long.
                    periodIdSet.add((Long) periodId);
                }
                QFilter dateFilter = period.getQFilter(periodIdSet);
                // If the date conversion yields null, 1=0 makes the query return nothing instead
                // of every row.
                filters.add(dateFilter == null ? QFilter.of("1=0") : dateFilter);
            } else {
                filters.add(new QFilter(period.getSourceNumber(), "in", periodIds));
            }
        }
        return filters;
    }

    @Override
    public Collection<QFilter> getParamsQFilters(Object[] orgIds, Date startDate, Date endDate) {
        List<QFilter> filters = orgFilters(orgIds);
        String period = getSourceNumber(syncModel.getPeriodNumber());
        // Each date bound is optional; with only a start date, the range is open above.
        if (StringUtils.isNotEmpty(period) && startDate != null) {
            filters.add(new QFilter(period, ">=", startDate));
        }
        if (StringUtils.isNotEmpty(period) && endDate != null) {
            filters.add(new QFilter(period, "<=", endDate));
        }
        return filters;
    }

    private List<QFilter> orgFilters(Object[] orgIds) {
        List<QFilter> filters = new ArrayList<>();
        String org = getSourceOrgNumber();
        // The org filter is skipped when the org is unmapped or no org ids are given, so the input
        // then covers all orgs.
        if (StringUtils.isNotEmpty(org) && orgIds != null && orgIds.length > 0) {
            filters.add(new QFilter(org, "in", orgIds));
        }
        return filters;
    }

    /**
     * 度量可选的取值方式
     */
    public List<ComboItem> getSelectTypeComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (SelectTypeEnum selectType : SelectTypeEnum.values()) {
            items.add(selectType.toComboItem());
        }
        return items;
    }

    /**
     * 数据源中可作度量的数值字段（可修改的列表）
     */
    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = entityDataSource().getMainEntityType();
        // A null entity type yields an empty list.
        if (entityType != null) {
            for (IDataEntityProperty property : entityType.getAllFields().values()) {
                if (property instanceof DecimalProp) {
                    items.add(new ComboItem(property.getDisplayName(), property.getName()));
                }
            }
        }
        return items;
    }
}
