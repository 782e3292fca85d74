/*
 * Describes a general-ledger balance sync schema and builds its inputs. getInputs creates the sync
 * DTO once, then turns each query parameter from FAFGlBalanceParamIterator into a
 * GlBalanceCustomizedInput, all placed in a single batch. Condition-type measures are parsed into
 * conditionMap, and their account attributes are collected as select expressions for the
 * executor's account-view join. validExecute checks that the account and period dimensions point
 * to bd_accountview and bd_period, and comassist fields resolve their referenced entity from the
 * account field's settings.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFGlBalanceParamIterator;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.input.glbalance.GlBalanceCustomizedInput;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.util.CalculateCondition;

/**
 * 总账余额同步
 *
 */
public class GlBalanceSyncSchema extends EntitySyncSchema {
    private static final Log logger = LogFactory.getLog(GlBalanceSyncSchema.class);
    private static final long serialVersionUID = 3219046698895757409L;
    /**
     * Holds "attr as account.attr" select expressions plus "id" once filled; getAccountSelectField
     * fills it lazily.
     */
    private final Set<String> accountSelectField = new HashSet<>(10);
    /**
     * Keyed by measure number; one parsed condition for each condition-type measure with a
     * non-empty condition tag.
     */
    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);
    private FAFDataSyncDTO syncDTO;

    public GlBalanceSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * Only condition-type measures with a non-empty condition_tag are parsed. A property
     * "account.number" becomes "number as account.number", while properties without "account." are
     * kept only inside the stored condition. "id" is added once any select exists so the account
     * view can be joined by id.
     */
    public void initAccountSelectField() {
        try {
            for (DynamicObject measure : getMeasureMapEntry()) {
                String conditionString = measure.getString("condition_tag");
                if (SelectTypeEnum.CONDITION.getCode().equals(measure.getString("selecttype")) && StringUtils.isNotEmpty(conditionString)) {
                    CalculateCondition condition = new CalculateCondition("gl_balance", conditionString);
                    conditionMap.put(measure.getString("measure.number"), condition);
                    Set<String> propertys = condition.parseProperty();
                    for (String property : propertys) {
                        if (property.contains("account.")) {
                            accountSelectField.add(property.substring("account.".length()) + " as " + property);
                        }
                    }
                }
            }

            if (!accountSelectField.isEmpty()) {
                accountSelectField.add("id");
            }
        } catch (Exception ex) {
            logger.info("faf-sync-data: GlBalanceSyncSchema", ex);
            throw new KDBizException(ex.getMessage());

        }
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        // The DTO is built from the first params seen; later calls reuse it even if different
        // params are passed.
        if (syncDTO == null) {

            syncDTO = new FAFDataSyncDTO(
                    syncModel.getDynamic(),
                    this.getDynamic(),
                    params.getOrgIdSet().toArray(new Long[0]),
                    params.getPeriodIdSet().toArray(new Long[0]),
                    params.getTimeType(),
                    params.getStartDate(),
                    params.getEndDate());
        }

        // The iterator is fed the DTO's org and period sets, the account field's group_id and the
        // data source's book type.
        FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(
                syncDTO.getOrgIdSet(),
                syncDTO.getPeriodIdSet(),
                syncModel.getAccountField().getLong("group_id"),
                getDataSource().getBookTypeId(),
                syncDTO);
        // Each query parameter becomes one input, and all inputs form one batch, so SyncSchemaExec
        // hands them to a single exec call.
        List<Input> inputs = new ArrayList<>(8);
        while (iterator.hasNext()) {
            BalanceQueryParam request = iterator.next();
            // The row meta is cached on first use, so only the first iterator's selector set
            // shapes it.
            inputs.add(new GlBalanceCustomizedInput(getSourceRowMeta(iterator.getSelectorSet()), request));
        }
        return Collections.singletonList(inputs);
    }

    /**
     * Returns false and logs the entity number when the account dimension source is not
     * bd_accountview or the period dimension source is not bd_period; otherwise returns true.
     */
    public boolean validExecute() {

        DynamicObject accountField = syncModel.getAccountField();
        DynamicObject periodField = syncModel.getPeriodField();
        // 获取账户维度对象
        String entityNumber = accountField.getString("dimensionsource.number");

        if (!"bd_accountview".equals(entityNumber)) {
            logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);

            return false;
        }
        // 获取期间维度对象
        String periodEntityNumber = periodField.getString("dimensionsource.number");
        if (!"bd_period".equals(periodEntityNumber)) {
            logger.info("MACC-BALANCE: periodType noMatch" + periodEntityNumber);

            return false;
        }
        return true;
    }

    private RowMeta getSourceRowMeta(Set<String> selectorSets) {
        if (sourceRowMeta == null) {
            generatorSourceRowMeta(selectorSets);
        }
        return sourceRowMeta;
    }

    private void generatorSourceRowMeta(Set<String> selectorSets) {
        // "period" is always appended; for example, selectors {a, b} give "a,b,period".
        sourceRowMeta = ORM.create().createRowMeta("gl_balance", String.join(",", selectorSets) + ",period");
    }

    public FAFDataSyncDTO getSyncDTO() {
        return syncDTO;
    }

    /**
     * An empty set triggers parsing again, so a schema with no account conditions re-parses its
     * measures on every call.
     */
    public Set<String> getAccountSelectField() {
        if (accountSelectField.isEmpty()) {
            initAccountSelectField();
        }
        return accountSelectField;
    }

    @Override
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        IDataEntityProperty property = syncDimension.getSourceProperty();
        if (property != null && ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName()))) {
            DynamicObject accountField = syncModel.getAccountField();
            Map<String, DynamicObject> comassist = ((EntityDataSource) getDataSource()).getComassist(accountField);
            DynamicObject dynamicObject = comassist.get(property.getName());
            if (dynamicObject != null) {
                if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
                    return dynamicObject.getString("valuesource.number");
                }
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
                    return "bos_assistantdata_detail";
                }
            }
            return "";
        }
        return super.getSourceRefFieldEntityname(syncDimension);

    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Balance schemas add no extra sync dimensions.
        return Collections.emptyMap();
    }
}
