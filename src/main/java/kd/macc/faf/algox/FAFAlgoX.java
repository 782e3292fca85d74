/*
 * Fills the dimension hash of model data and splits query filters for parallel reads, writing
 * updates to the "fias" route. The DataSetX path flat-maps rows, sends those with collectstatus 99
 * to an XDbOutput that runs the DTO's update SQL, and returns only collected rows. The QFilter
 * path reads rows whose dimhash is a single space and batch-updates them through executeBatchDB.
 * Both do nothing when the DTO says the model has no dimension hash.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.datasync.func.FillDimHashFlatMapFunction;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * 结合AlgoX封装的辅助类
 *
 */
public class FAFAlgoX {

	private static final Log logger = LogFactory.getLog(FAFAlgoX.class);

	public static OrmInput createOrmInput(FAFJoinLinkInfo link) {
		return new OrmInput("pa.algox.link" + link.getEntityName(), link.getEntityName(), link.getSelectFields(),
				link.getQfilters());
	}

	/**
	 * 对于数量庞大的数据集进行过滤，最后只保留了已归集状态的数据，同时填充维度hash
	 * @param dto 参数
	 * @param detailDataSetX 待处理的数据集
	 * @param isDetail true表示明细，false汇总
	 */
	public static DataSetX fillModelDimHash(FAFSummaryDataDTO dto, DataSetX detailDataSetX, boolean isDetail) {
		if(!dto.isModelContainsDimHash()) {
			return detailDataSetX;
		}
		detailDataSetX = detailDataSetX.flatMap(new FillDimHashFlatMapFunction(detailDataSetX.getRowMeta(), AnalysisModelHashUtil.queryModelHashDimension(dto.getmodelId())));
		//把dimension_hash返写到源数据
		DataSetX dsXfilterUpdate = detailDataSetX.filter("collectstatus = 99");
		FAFSQLBuilder refUpdateDimHashSQL = null ;
		if(isDetail) {
			refUpdateDimHashSQL = dto.getUpdateDetailDimHashSQL() ;
		}else {
			refUpdateDimHashSQL = dto.getUpdateSummaryDimHashSQL() ;
		}
		Output updateOutput = new XDbOutput("fias", refUpdateDimHashSQL.toUpdateSQL(), refUpdateDimHashSQL.getRowMeta());
		// XDbOutput passes each selected row straight to the batch update, so these four columns
		// must stay in the order of the update SQL's placeholders.
		dsXfilterUpdate.select(new String[] { "dimhash", "id", dto.getOrgNumber(), dto.getPeriodNumber() })
			.output(updateOutput);

		//只保留已归集数据
		String collectStatus = isDetail ? "0" : "1" ;
		// Detail rows are kept when collectstatus is 0 and summary rows when it is 1; rows at 99
		// only feed the write-back above.
		return detailDataSetX.filter("collectstatus = " + collectStatus);
	}

	public static void fillModelDimHash(FAFSummaryDataDTO dto,QFilter baseDataFilter,boolean isDetail){
		if(!dto.isModelContainsDimHash()) {
			return;
		}
		long startTime = System.currentTimeMillis();
		String entityName = null ;
		String updateSql = null ;
		if(isDetail){
			entityName = dto.getDetailEntityName();
			updateSql = dto.getUpdateDetailDimHashSQL().toUpdateSQL();
		}else{
			updateSql = dto.getUpdateSummaryDimHashSQL().toUpdateSQL();
			entityName = dto.getEntityName();
		}
		int batchSize = 5000;
		List<Object[]> params = new ArrayList<>(batchSize);
		List<String> modelHashDimensionNumberList = dto.getModelHashDimensionNumberList();
		// Rows still waiting for a hash hold a single space in dimhash, so only those are read.
		QFilter dimhashEmptyFilter = new QFilter("dimhash","="," ");
		//只查待更新的数据
		try(DataSet ds = QueryServiceHelper.queryDataSet("queryEmptyDimHash", entityName, "id," + String.join(",",dto.getFields_dimension()), new QFilter[]{baseDataFilter,dimhashEmptyFilter}, null)){
			for(Row row : ds){
				params.add(new Object[]{AnalysisModelHashUtil.calculateDimHash(row, modelHashDimensionNumberList),row.getLong("id"),row.getLong(dto.getOrgNumber()),row.getLong(dto.getPeriodNumber())});
				// executeBatchDB clears the list, so it never grows past 5000. With 12000 rows,
				// this flushes at 5000 and again at 10000, and the call after the loop writes the
				// last 2000.
				if(params.size() == batchSize){
					FAFAlgoX.executeBatchDB(updateSql, params);
				}
			}
		}
		FAFAlgoX.executeBatchDB(updateSql, params);
		long costTime = System.currentTimeMillis() - startTime;
		if(costTime > 1000){
			logger.info("fill model {} data's dimhash cost {}ms",entityName,costTime);
		}
	}

	/**
	 * 批量执行SQL，执行后清空参数列表
	 */
	public static void executeBatchDB(String sql, List<Object[]> params) {
		if(CollectionUtils.isEmpty(params)) {
			return ;
		}
		DB.executeBatch(DBRoute.of("fias"),sql,params);
		params.clear();
	}

	/**
	 * 根据parallel参数生成分片后的过滤条件
	 * @param parallel 并发度
	 * @param qFilters 过滤对象
	 */
	public static QFilter[] parallelQFilters(int parallel,QFilter[] qFilters){
		// Nothing is split when there are no filters or when there is already at least one filter
		// per worker.
		if(qFilters == null || qFilters.length == 0 || parallel <= qFilters.length){
			return qFilters;
		}
		List<QFilter> qFilterList = new ArrayList<>(parallel);
		//平均的直接取模分即可
		if(parallel % qFilters.length == 0){
			// When parallel divides evenly, each filter is cut into factor slices by id modulo
			// factor. For example, 6 workers over 2 filters give factor 3 and six filters.
			int factor = parallel / qFilters.length;
			for(QFilter qFilter : qFilters){
				for(int i=0;i< factor;i++){
					qFilterList.add(new QFilter(String.format("id%%%d",factor),"=",i).and(qFilter));
				}
			}
		}else{
			// Otherwise only the first filter is sliced, into enough pieces that the total equals
			// parallel. For example, 5 workers over 2 filters give factor 4: four slices of the
			// first filter plus the second unchanged.
			int factor = parallel - qFilters.length + 1;
			for(int i = 0;i < factor;i++){
				qFilterList.add(new QFilter(String.format("id%%%d",factor),"=",i).and(qFilters[0]));
			}
			for(int i = 1; i< qFilters.length;i++){
				qFilterList.add(qFilters[i]);
			}
		}
		return qFilterList.toArray(new QFilter[0]);
	}
}
