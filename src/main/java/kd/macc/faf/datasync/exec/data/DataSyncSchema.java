/*
 * Binds a schema entity to its model and data source and derives from its mapping rows what each
 * detail-table column receives. getSyncDimensionMap and getDataTransfers build on first call and
 * cache the result, so later changes to the entity are not seen. Subclasses supply getInputs. They
 * may also override the fixed-dimension hook, dimension creation, the ref entity lookup and the
 * two filter builders, which otherwise add no filters.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.util.CalculateCondition;

/**
 * 取数方案（pa_syncdataschema）：数据源到分析模型明细表的维度、度量映射
 */
public abstract class DataSyncSchema<D extends DataSource> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final DynamicObject dynamic;

    protected final DataSyncModel syncModel;

    private final D dataSource;

    protected RowMeta sourceRowMeta;

    private Map<String, DataSyncDimension> syncDimensionMap;

    private List<DataSyncTransfer> dataTransfers;

    @SuppressWarnings("unchecked")
    protected DataSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        this.dynamic = schemaDynamic;
        this.syncModel = syncModel;
        // The cast is unchecked, so a mismatch with D surfaces only where the value is used as D.
        this.dataSource = (D) dataSource;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public D getDataSource() {
        return dataSource;
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return dynamic.getDynamicObjectCollection("dimensionmapentry");
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return dynamic.getDynamicObjectCollection("measuremapentry");
    }

    public abstract List<List<Input>> getInputs(DataSyncParams params);

    /**
     * 方案固定的维度，按模型维度编码替换或追加方案中的维度映射
     */
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        return Collections.emptyMap();
    }

    /**
     * 方案维度映射行对应的取数维度；来源属性由子类补充
     */
    protected DataSyncDimension createSyncDimension(DynamicObject mapEntry) {
        DataSyncDimension syncDimension = new DataSyncDimension(mapEntry.getDynamicObject("dimension"));
        syncDimension.setDimensionfield(mapEntry.getString("dimensionfield"));
        syncDimension.setDefaultValue(mapEntry.getString("dimdefaultvalue"));
        // Rows without a source field are switched to select type 3; rows with one keep the type
        // DataSyncDimension starts with.
        if (StringUtils.isBlank(mapEntry.getString("dimensionfield"))) {
            syncDimension.setSelectType("3");
        }
        return syncDimension;
    }

    /**
     * 模型维度编码 -> 取数维度：方案映射的维度，再由固定维度替换或追加
     */
    public Map<String, DataSyncDimension> getSyncDimensionMap() {
        if (syncDimensionMap == null) {
            syncDimensionMap = new LinkedHashMap<>();
            for (DynamicObject mapEntry : getDimensionMapEntry()) {
                DataSyncDimension syncDimension = createSyncDimension(mapEntry);
                // Two rows for the same dimension leave the later one, but at the earlier row's
                // position in the LinkedHashMap.
                syncDimensionMap.put(syncDimension.getNumber(), syncDimension);
            }
            // putAll replaces same-number entries in place and appends new ones at the end, so
            // fixed dimensions win over mapped ones.
            syncDimensionMap.putAll(getXSyncDimensionMap());
        }
        return syncDimensionMap;
    }

    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        return syncDimension.getSourceRefFieldEntityname();
    }

    /**
     * 写入明细表的取值转换：方案的维度，再是模型的非计算度量
     */
    public List<DataSyncTransfer> getDataTransfers() {
        if (dataTransfers == null) {
            dataTransfers = new ArrayList<>();
            Map<String, DynamicObject> mapEntries = new HashMap<>();
            for (DynamicObject mapEntry : getDimensionMapEntry()) {
                // Indexed by dimension number so each synced dimension can find its mapping row; a
                // fixed dimension without a row gets no value mapping.
                mapEntries.put(mapEntry.getString("dimension.number"), mapEntry);
            }
            for (DataSyncDimension syncDimension : getSyncDimensionMap().values()) {
                DataSyncTransfer transfer = syncDimension.createSyncTransfer();
                // Only type 6 transfers get the ref field and its entity, the latter through the
                // overridable getSourceRefFieldEntityname.
                if ("6".equals(transfer.getTransferType())) {
                    transfer.setSourceRefField(syncDimension.getSourceRefField());
                    transfer.setSourceRefFieldEntityname(getSourceRefFieldEntityname(syncDimension));
                }
                DynamicObject mapEntry = mapEntries.get(syncDimension.getNumber());
                if (mapEntry != null && StringUtils.isNotBlank(mapEntry.getString("mapfields"))) {
                    // A non-blank mapfields list overrides whatever type was set above, even 6,
                    // with type 2. The list is trimmed and split on commas with surrounding
                    // spaces, so " a , b " yields a and b. In the value map a later duplicate
                    // source value wins.
                    transfer.setTransferType("2");
                    transfer.setSourceFields(java.util.Arrays.asList(mapEntry.getString("mapfields").trim().split("\\s*,\\s*")));
                    Map<String, Object> sourceToTarget = new HashMap<>();
                    for (DynamicObject valueMap : mapEntry.getDynamicObjectCollection("valuemapentry")) {
                        sourceToTarget.put(valueMap.getString("sourcevalue"), valueMap.getString("targetvalue"));
                    }
                    transfer.setS_sourceToTarget(sourceToTarget);
                }
                dataTransfers.add(transfer);
            }
            Map<String, DynamicObject> measureEntries = new HashMap<>();
            for (DynamicObject measureEntry : getMeasureMapEntry()) {
                measureEntries.put(measureEntry.getString("measure.number"), measureEntry);
            }
            // Measures follow the model's order, not the schema's; calculation measures are
            // skipped, and a model measure with no schema row still gets a transfer.
            for (DynamicObject modelMeasure : syncModel.getMeasureEntry()) {
                DynamicObject measure = modelMeasure.getDynamicObject("measure");
                if (!MeasureTypeEnum.CALCULATION.getCode().equals(measure.getString("measuretype"))) {
                    dataTransfers.add(createMeasureTransfer(measure.getString("number"), measureEntries.get(measure.getString("number"))));
                }
            }
        }
        return dataTransfers;
    }

    private DataSyncTransfer createMeasureTransfer(String number, DynamicObject measureEntry) {
        DataSyncTransfer transfer = new DataSyncTransfer(number, DataType.BigDecimalType);
        // A missing schema row gives a null select type, which matches no branch, so the transfer
        // stays as constructed.
        String selectType = measureEntry == null ? null : measureEntry.getString("selecttype");
        if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType) || SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
            transfer.setTransferType("1");
            // Type 1 copies one field: measurefield for the measure-field type, dimmeasurefield
            // for the dimension-measure type.
            transfer.setSourceFieldName(measureEntry.getString(SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType) ? "measurefield" : "dimmeasurefield"));
        } else if (SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
            transfer.setTransferType("4");
            transfer.setCondition(measureEntry.getString("condition_tag"));
            transfer.setDataSourceEntityNumber(getDataSource().getEntityNumber());
            // The condition's referenced properties become source fields so they are read along
            // with the other columns.
            transfer.setSourceFields(new ArrayList<>(new CalculateCondition(getDataSource().getEntityNumber(),
                measureEntry.getString("condition_tag")).parseProperty()));
        } else if (SelectTypeEnum.DEFAULTVALUE.getCode().equals(selectType)) {
            // A default value sets a constant and leaves the transfer type unset.
            transfer.setValue(measureEntry.getBigDecimal("measuredefaultvalue"));
        }
        return transfer;
    }

    /**
     * 明细表插入语句，来源为数据源实体
     */
    public String buildOutSQL(RowMeta rowMeta) {
        return syncModel.buildInsertDetailTableSQL(rowMeta, getDataSource().getEntityNumber());
    }

    /**
     * 数据源按组织、期间的过滤条件
     */
    public Collection<QFilter> getParamsQFilters(Object[] orgIds, Object[] periodIds) {
        // Both filter builders return an empty immutable list unless overridden, so the source is
        // not narrowed.
        return Collections.emptyList();
    }

    /**
     * 数据源按组织、日期范围的过滤条件
     */
    public Collection<QFilter> getParamsQFilters(Object[] orgIds, Date startDate, Date endDate) {
        return Collections.emptyList();
    }
}
