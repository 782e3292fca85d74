/*
 * Resets the fdimhash column to a single space in an analysis model's detail and summary tables,
 * holding a model task lock while it does so. It returns false for a null or zero id, an unknown
 * model or a lock it cannot get. It returns true when there is no detail table, no dimhash field,
 * or after both tables are updated. Rows are found by one query and updated in IN-list batches of
 * 5000 ids.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.lock.ModelTaskLock;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * dimhash标记清空升级
 */
public class DimhashMarkUpgrade implements IModelMarkUpgrade {

    private static final Log logger = LogFactory.getLog(DimhashMarkUpgrade.class);


    @Override
    public boolean upgrade(Long modelId) {
        logger.info("upgrade model dimhash begin, model id is {}", modelId);
        if (modelId == null || modelId == 0) {
            return false;
        }
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModel == null) {
            return false;
        }
        String tableNumber = analysisModel.getString("tablenumber");
        String detailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);

        // No detail entity means the model's tables were never created, so there is nothing to
        // reset and the upgrade counts as done.
        if (!MetadataDao.checkNumber(detailEntityNumber)) {
            logger.info("model does not create detail table");
            return true;
        }
        // Only the detail entity is checked for the field; the summary table is updated on the
        // same decision.
        if (!AnalysisModelHashUtil.isModelContainsDimHash(detailEntityNumber)) {
            logger.info("model does not has dimhash field");
            return true;
        }
        ModelTaskLock modelTaskLock = ModelTaskLock.create(detailEntityNumber, modelId);
        try {
            // Waits up to 10 seconds for the lock.
            if (modelTaskLock.tryLock(10 * 1000L)) {
                updateAllDimHashEmpty(detailEntityNumber);
                String summaryEntityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
                updateAllDimHashEmpty(summaryEntityNumber);
                logger.info("upgrade model dimhash success");
                return true;
            }
            logger.info("get model lock fail");
            return false;
        } finally {
            // Runs whether or not tryLock succeeded.
            modelTaskLock.unlock();
        }
    }

    private void updateAllDimHashEmpty(String entityNumber) {
        DBRoute dbRoute = DBRoute.of("fias");
        String tableName = "t_" + entityNumber;
        // Selects only rows whose hash is not already the single-space value, so a rerun touches
        // no rows it already reset.
        String selectDimHashNotEmptySql = String.format("select fid from %s where fdimhash!=' '", tableName);
        String updateDimHashEmptySql = "update " + tableName + " set fdimhash=' ' where fid in (%s)";

        int totalCount = 0;
        List<String> idList = new ArrayList<>(5000);
        try (DataSet dataSet = DB.queryDataSet("queryDimHashNotEmpty", dbRoute, selectDimHashNotEmptySql)) {
            for (Row row : dataSet) {
                idList.add(String.valueOf(row.getLong(0)));
                totalCount++;
                // doBatchUpdate clears the list, so with 12000 matching rows two batches of 5000
                // run inside the loop and the last 2000 run after it.
                if (idList.size() == 5000) {
                   doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
                }
            }
        }
        // Flushes the remainder; an empty list makes this a no-op.
        doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
        logger.info("update {} dimhash empty success, total count is {}", entityNumber, totalCount);
    }

    private void doBatchUpdate(DBRoute dbRoute, String updateDimHashEmptySql, List<String> idList) {
        if (idList.isEmpty()) {
            return;
        }
        // Ids are numeric values rendered as text and joined into the IN list; the list is cleared
        // before the update so the caller can refill it.
        String idStr = String.join(",", idList);
        idList.clear();
        updateDimHashEmptySql = String.format(updateDimHashEmptySql, idStr);
        DB.update(dbRoute, updateDimHashEmptySql);
    }
}
