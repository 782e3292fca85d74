/*
 * Creates or drops an analysis model's summary and detail data tables. A create task loads the
 * model, builds one field map from its dimensions, its measures and a fixed set of fields, and
 * publishes the summary and detail entities with that same map. A drop task drops both tables and
 * removes both entities. Failures, exceptions included, come back as FAIL with a message and are
 * never thrown.
 */
package kd.macc.faf.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * 分析模型数据表：创建或删除汇总表与明细表
 */
public final class FAFTableUtil {

    private static final Log logger = LogFactory.getLog(FAFTableUtil.class);

    /**
     * 模型数据表的固定字段
     */
    private static final String[][] FIXED_FIELDS = {
        {"dimhash", "text"}, {"operationstatus", "combo"}, {"collectstatus", "combo"}, {"summaryid", "long"},
        {"createtime", "datetime"}, {"createstamp", "long"}, {"importbatch", "text"}, {"sourceformid", "text"},
        {"sourcebillid", "long"}, {"datastatus", "combo"}, {"del", "combo"}, {"situationtype", "combo"},
        {"offstatus", "combo"}, {"_markpass", "text"}, {"_markpass_tag", "text"}};

    private FAFTableUtil() {
    }

    /**
     * 创建或删除模型数据表
     * @param modelId 分析模型ID
     * @param taskType 创建或删除
     * @param tableNumber 模型数据表编码
     * @param tableName 模型数据表名称
     * @param upgrade 未使用
     * @param async 未使用
     * @return 执行结果及错误信息
     */
    public static IDataMapEntry<FAFSyncLogStatusEnum, String> createOrDropTable(Long modelId, FAFWorkTaskTypeEnum taskType,
            String tableNumber, String tableName, Boolean upgrade, boolean async) {
        try {
            String summaryEntity = AnalysisModelUtil.buildEntityNumber(tableNumber);
            String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
            // Any task type other than Drop_Table_Task is handled as a create.
            if (FAFWorkTaskTypeEnum.Drop_Table_Task == taskType) {
                // A drop is refused with FAIL unless tableNumber is set and both entity numbers
                // are known, so a pair with only one entity present is left as it is.
                if (tableNumber == null || !MetadataDao.checkNumber(summaryEntity) || !MetadataDao.checkNumber(detailEntity)) {
                    return IDataMapEntry.of(FAFSyncLogStatusEnum.FAIL,
                            ResManager.loadKDString("分析模型数据表不存在或被删除。", "FAFTableUtil_0", "macc-faf-business"));
                }
                // The detail table and entity go first, then the summary. Each table is dropped
                // before its entity is removed.
                for (String entity : new String[] {detailEntity, summaryEntity}) {
                    DB.execute(DBRoute.of("fias"), "drop table if exists t_" + entity, new Object[0]);
                    CustomizedDynamicFormBuilderUtil.removeEntity(entity);
                }
            } else {
                Map<String, String> fields = modelFields(BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel"));
                // Both entities get the identical field map, so summary and detail rows share one
                // column layout.
                CustomizedDynamicFormBuilderUtil.publishEntity(summaryEntity, fields);
                CustomizedDynamicFormBuilderUtil.publishEntity(detailEntity, fields);
            }
            return IDataMapEntry.of(FAFSyncLogStatusEnum.SUCCESS, tableName);
        } catch (Exception e) {
            // Any exception, one in the middle of a drop included, is logged and turned into FAIL
            // with its message. Steps already done before it are not undone.
            logger.error("createOrDropTable error", e);
            return IDataMapEntry.of(FAFSyncLogStatusEnum.FAIL, e.getMessage());
        }
    }

    /**
     * 模型字段：维度（时间维度为日期，有维度来源的为基础资料）、度量（金额）及固定字段
     */
    private static Map<String, String> modelFields(DynamicObject model) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            DynamicObject source = dimension.getDynamicObject("dimensionsource");
            // A date dimension is datetime whatever its source. Otherwise a dimension with a
            // source becomes basedata: plus the source's id, so source bd_period gives
            // basedata:bd_period, and a dimension without a source becomes text.
            String type = DimensionTypeEnum.DATE.getCode().equals(dimension.getString("dimensiontype")) ? "datetime"
                    : source == null ? "text" : "basedata:" + source.getPkValue();
            // Each value is the type, a bar, then the display name. A later entry with the same
            // number replaces the earlier value but keeps its first position.
            fields.put(dimension.getString("number"), type + "|" + dimension.getString("name"));
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            fields.put(measure.getString("number"), "decimal|" + measure.getString("name"));
        }
        // Fixed fields come last, carry no bar or name part, and overwrite any dimension or
        // measure that uses the same key.
        for (String[] field : FIXED_FIELDS) {
            fields.put(field[0], field[1]);
        }
        return fields;
    }
}
