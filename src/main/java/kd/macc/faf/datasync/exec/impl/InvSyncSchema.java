/*
 * Schema for inventory balance entities. It adds sourcebillid and period dimensions, selects
 * quantity fields through their "_bal" columns, and builds one ORM input filtered by organisation
 * and by whether each row's period range covers the requested period. It also limits the select
 * type to measure fields and hides period and endperiod from the measure choices.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.enums.SelectTypeEnum;

public class InvSyncSchema extends EntitySyncSchema {
    private static final Log logger = LogFactory.getLog(InvSyncSchema.class);
    private static final long serialVersionUID = 9106478561375731167L;

    public InvSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // A LinkedHashMap keeps the dimensions in insertion order: sourcebillid first, then
        // period.
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        // 仓存单明细维度
        DataSyncDimension id = new DataSyncDimension("sourcebillid", DataType.LongType);
        // sourcebillid takes its value from the source row's id.
        id.setSourceNumber("id");
        map.put(id.getNumber(), id);

        DataSyncDimension syncDimension = new DataSyncDimension(syncModel.getPeriodField());
        // The period dimension reads the source row's period column.
        syncDimension.setSourceNumber("period");
        map.put(syncDimension.getNumber(), syncDimension);

        return map;

    }

    @Override
    public String getSelectFields() {
        // A LinkedHashSet removes repeats and keeps order; transfers qty, amount, qty give
        // "qty_bal,amount,endperiod".
        Set<String> selectFields = new LinkedHashSet<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            String sourceFieldName = dataTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                switch (sourceFieldName) {
                    case "qty":
                        selectFields.add("qty_bal");
                        break;
                    case "baseqty":
                        selectFields.add("baseqty_bal");
                        break;
                    case "qty2nd":
                        selectFields.add("qty2nd_bal");
                        break;
                    default:
                        selectFields.add(sourceFieldName);
                        break;
                }
            }
        }
        // endperiod is always selected, after all mapped fields.
        selectFields.add("endperiod");
        return String.join(",", selectFields);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        Integer periodInteger = params.getPeriodInteger();
        // Without a period integer there are no batches, so the executor returns null.
        if (periodInteger == null) {
            logger.info("[faf] inv sync empty");
            return Collections.emptyList();
        }
        List<QFilter> qFilters = ((EntityDataSource) getDataSource()).getQFilters();
        qFilters.add(new QFilter(getSourceOrgNumber(), "in", params.getOrgIdSet()));
        // A row matches when its period equals the target, or when it starts earlier and its
        // endperiod reaches the target. With target 5, period 3 and endperiod 7 match, but period
        // 3 and endperiod 4 do not.
        qFilters.add(new QFilter("period", "=", params.getPeriodInteger()).or(new QFilter("period", "<", params.getPeriodInteger()).and("endperiod", ">=", params.getPeriodInteger())));

        OrmInput ormInput = new OrmInput("faf-sync-data-inv-input", getDataSource().getEntityNumber(), getSelectFields(),
                qFilters.toArray(new QFilter[0]));
        // One batch holding one input.
        return Collections.singletonList(Collections.singletonList(ormInput));

    }

    @Override
    public List<ComboItem> getSelectTypeComboItems() {
        // Only the measure-field select type is offered.
        return Collections.singletonList(SelectTypeEnum.MEASUREFIELD.toComboItem());
    }

    @Override
    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> comboItems = super.matchMeasureFields();
        // The period and endperiod entries are removed through ComboItem equality on their values.
        comboItems.remove(new ComboItem(null, "period"));
        comboItems.remove(new ComboItem(null, "endperiod"));
        return comboItems;
    }

}
