/*
 * Builds and submits an AlgoX job that merges detail-model rows into the summary model for the
 * DTO's orgs and periods. summary() first fills dimension hashes and may stamp affected summary
 * rows with a fresh import-batch id. summaryIncrementData then co-groups existing summary rows
 * with detail rows on every dimension field, writes summary ids back to the detail rows, and
 * yields incremental summary rows. When calculation is needed, calculateIncrementSummaryData
 * recomputes those rows together with earlier summary rows, and the result is split into an insert
 * output and an update output. The lock and the cache status entry "FAF|" + taskId are settled in
 * the commit callbacks, or in the catch block if building the job fails.
 */
package kd.macc.faf.summary;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFSummaryDataHelper {

	private final static Log logger = LogFactory.getLog(FAFSummaryDataHelper.class);

	/**
	 * Shared status store: each run ends by writing "summarySuccess" or "error:" plus the message
	 * under "FAF|" + taskId.
	 */
	protected DistributeCache cache;
	private String taskId;
	/**
	 * Controls three things: the operationstatus filter on detail rows, whether summary rows are
	 * tagged with an import batch, and whether a failed job is rolled back.
	 */
	private FAFSummarySceneEnum summaryScene;

	/**
	 * The default scene is SYNC_DATA, so tagging is skipped and a failed job triggers
	 * rollbackSummary.
	 */
	public FAFSummaryDataHelper(String taskId) {
		this(taskId, FAFSummarySceneEnum.SYNC_DATA);
	}

	public FAFSummaryDataHelper(String taskId, FAFSummarySceneEnum summaryScene) {
		this.taskId = taskId;
		this.summaryScene = summaryScene;
		cache = DistributeCache.getCache(IDataCacheModule.FAF);
	}

	/**
	 * Copies org ids, period ids, time type and the date range from the extraction DTO into a
	 * FAFSummaryDataDTO.
	 */
	public void summary(DynamicObject model, DataExtractingDTO extraDTO, DLock dLock) {
		summary(new FAFSummaryDataDTO(model, extraDTO.getOrgIds(), extraDTO.getPeriodIds(), extraDTO.getTimeType(),
				extraDTO.getStartDate(), extraDTO.getEndDate()), dLock);
	}

	/**
	 * Returns once the job is submitted; the lock is released and the cache written in the async
	 * callbacks, or here when building the job fails, so the caller must not unlock dLock itself.
	 */
	public void summary(FAFSummaryDataDTO dto, DLock dLock) {
		JobSession session = AlgoX.createSession("pa_summary_calculate",
				ResManager.loadKDString("盈利能力分析汇总与计算", "FAFSummaryDataHelper_0", "macc-faf-business"));
		// A failure while the job is built releases the lock and writes the error, as the callbacks
		// below do once it is submitted.
		try {
			// The same detail filter is used both to tag summary rows and to read the detail
			// inputs, so both steps see the same set of detail rows.
			QFilter modelDetailFilter = buildModelDetailQFilter(dto);
			FAFAlgoX.fillModelDimHash(dto, modelDetailFilter, true);
			// When calculation is needed, the second hash fill uses the same (true, false)
			// org/period filter that the tagging step applies to summary rows.
			if (dto.needCaculate()) {
				FAFAlgoX.fillModelDimHash(dto, dto.getOrgPeriodQFilter(true, false), false);
			} else {
				FAFAlgoX.fillModelDimHash(dto, dto.getOrgPeriodQFilter(false), false);
			}
			// An empty tag id is returned when the model has no dim hash or the scene is
			// SYNC_DATA; the summary inputs then get no importbatch condition.
			String summaryTagId = tagIncrementSummaryData(dto, modelDetailFilter);

			DataSetX incrementSummaryDataSetX = summaryIncrementData(session, dto, modelDetailFilter, summaryTagId);

			if (dto.needCaculate()) {
				// 汇总关联计算影响的数据
				OrmInput[] previousSummaryOrmInputs = buildModelSummaryOrmInputs(dto, summaryTagId, true);
				DataSetX previousSummaryDataSetX = session.fromInput(previousSummaryOrmInputs);
				// Earlier summary rows are marked 9, which is neither the insert value 1 nor the
				// update value 0 that the outputs filter on below.
				previousSummaryDataSetX = previousSummaryDataSetX.addFields(new Field[] { new Field("summaryid", DataType.LongType) },
						new Object[] { 9L });
				incrementSummaryDataSetX = calculateIncrementSummaryData(session, dto, incrementSummaryDataSetX,
						previousSummaryDataSetX);
			}

			// 输出汇总表
			DataSetX dsXfilterInsert = incrementSummaryDataSetX.filter("summaryid = 1")
					.removeFields(new String[] { "summaryid", "operationstatus", "collectstatus" });
			// fcreatetime is appended after the other fields, and the insert output is built from
			// this row meta, so the column is present only when the DTO reports time.
			if (dto.isHaveTime()) {
				dsXfilterInsert = dsXfilterInsert.addFields(new Field[] { new Field("fcreatetime", DataType.TimestampType) },
						new Object[] { new Date() });
			}
			Output insertOutput = new XDbOutput("fias", dto.getInsertSQL(), dsXfilterInsert.getRowMeta());
			dsXfilterInsert.output(insertOutput);

			DataSetX dsXfilterUpdate = incrementSummaryDataSetX.filter("summaryid = 0")
					.select(dto.getUpdateSelectRows());
			Output updateOutput = new XDbOutput("fias", dto.getUpdateSQL(), dsXfilterUpdate.getRowMeta());
			dsXfilterUpdate.output(updateOutput);
		} catch (RuntimeException e) {
			// A null lock is allowed: the status is still written and the exception is rethrown to
			// the caller.
			if (dLock != null) {
				dLock.unlock();
			}
			cache.put("FAF|" + taskId, "error:" + e.getMessage());
			throw e;
		}

		// Submission returns at once; the job may run for up to one day before the commit times
		// out.
		session.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
			
			@Override
			public void onFinished() {
				if (dLock != null) {
					dLock.unlock();
				}
				cache.put("FAF|" + taskId, "summarySuccess");
			}
			
			@Override
			public void onFailed(Exception e) {
				if (dLock != null) {
					dLock.unlock();
				}
				logger.error("pa.algox.summay.onFailed", e);
				cache.put("FAF|" + taskId, "error:" + e.getMessage());
				// In other scenes, rows written before a failure are left in place.
				if (FAFSummarySceneEnum.SYNC_DATA == summaryScene) {
					// 只有同步数据需要回滚汇总数据
					rollbackSummary(dto);
				}
			}
		});

	}

	/**
	 * Co-groups summary rows with detail rows keyed on every dimension field. The detail branch is
	 * written back to the detail table, and the incremental branch is returned for output or
	 * calculation.
	 */
	private DataSetX summaryIncrementData(JobSession session, FAFSummaryDataDTO dto, QFilter modelDetailFilter,
			String summaryTagId) {
		OrmInput[] detailOrmInputs = buildModelDetailOrmInputs(dto, modelDetailFilter);
		DataSetX detailDataSetX = session.fromInput(detailOrmInputs);

		OrmInput[] modelSummaryOrmInputs = buildModelSummaryOrmInputs(dto, summaryTagId, false);
		DataSetX modelSummaryDataSetX = session.fromInput(modelSummaryOrmInputs);

		CoGroupDataSetX coGroupDataSetX = modelSummaryDataSetX.coGroup(detailDataSetX,
				new SummaryCoGroupFunction(modelSummaryDataSetX.getRowMeta(), dto));

		String[] dimension = dto.getFields_dimension();
		for (String dim : dimension) {
			coGroupDataSetX.on(dim, dim);
		}
		// coGroup结果分为两组数据：collectstatus = 0 的明细数据、collectstatus = 1 的增量汇总数据
		// 明细数据用于回写汇总表单据id，增量汇总数据继续进行后续操作
		DataSetX dsxDetail = coGroupDataSetX.filter("collectstatus = 0");
		FAFSQLBuilder refUpdateSummarySQL = dto.getUpdateDetailSummarySQL();
		Output updateDetail = new XDbOutput("fias", refUpdateSummarySQL.toUpdateSQL(), refUpdateSummarySQL.getRowMeta());
		// The columns must stay in this order (summaryid, id, org, period), because they feed the
		// parameters of the detail update SQL.
		dsxDetail.select(new String[] { "summaryid", "id", dto.getOrgNumber(), dto.getPeriodNumber() }).output(updateDetail);

		// 筛选出增量汇总数据
		return coGroupDataSetX.filter("collectstatus = 1");
	}

	/**
	 * Unions the incremental rows with the earlier summary rows, then left-joins them to the link
	 * entity described by the calculate DTO. The joined rows are grouped by the dimension fields,
	 * with the join's left field swapped for its replacement group field, and each group is
	 * reduced by FAFSummaryCalculateGroupReduceFunction.
	 */
	private DataSetX calculateIncrementSummaryData(JobSession session, FAFSummaryDataDTO dto,
			DataSetX incrementSummaryDataSetX, DataSetX previousSummaryDataSetX) {
		DataSetX totalSummaryDataSetX = incrementSummaryDataSetX.union(previousSummaryDataSetX);

		FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO();
		FAFJoinLinkInfo leftJoin = calculateDTO.getLink();
		OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);
		DataSetX dsXLeft = session.fromInput(leftOrmInput);

		JoinDataSetX joinDataSetX = totalSummaryDataSetX.leftJoin(dsXLeft)
				.on(leftJoin.getLeftField(), leftJoin.getRightField())
				.withFunc(new FAFJoinLinkFunction(totalSummaryDataSetX.getRowMeta(), leftJoin));

		totalSummaryDataSetX = joinDataSetX.groupBy(replaceGrouperFields(dto.getFields_dimension(), leftJoin))
				.reduceGroup(new FAFSummaryCalculateGroupReduceFunction(totalSummaryDataSetX.getRowMeta(),
						joinDataSetX.getRowMeta(), calculateDTO));
		return totalSummaryDataSetX;
	}

	/**
	 * Returns the import-batch id stamped on the summary rows that detail data may touch, or ""
	 * when tagging does not apply.
	 */
	public String tagIncrementSummaryData(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
		if (!dto.isModelContainsDimHash()) {
			return "";
		}
		if (FAFSummarySceneEnum.SYNC_DATA == summaryScene) {
			// 同步数据不需要更新导入批次
			return "";
		}

		long startTime = System.currentTimeMillis();
		String summaryEntityNumber = dto.getEntityName();
		String detailEntityNumber = dto.getDetailEntityName();
		boolean isSummaryShardingEntity = AnalysisModelUtil.isShardingEntity(summaryEntityNumber);
		boolean isTagSummaryByDetailDimhash = false;
		// The detail rows are counted only for a non-sharded summary entity. For example, 150000
		// matching detail rows choose the direct dimhash update, while 250000 rows, or any sharded
		// summary entity, choose the Bloom filter path.
		if (!isSummaryShardingEntity
				&& ORM.create().count("countDetailModel", detailEntityNumber, new QFilter[] { modelDetailFilter }) < 200000) {
			isTagSummaryByDetailDimhash = true;
		}

		long costTime = System.currentTimeMillis() - startTime;
		logger.info("analysis detail model {} data cost {}ms", summaryEntityNumber, costTime);

		String tagId = "";
		// 汇总表非分片且明细数据少于200000条时，按明细dimhash直接更新汇总表；否则使用布隆过滤器筛选汇总数据
		if (isTagSummaryByDetailDimhash) {
			tagId = tagIncrementSummaryDataByDetailDimhash(dto, modelDetailFilter);
		} else {
			tagId = tagIncrementSummaryDataByBloomFilter(dto, modelDetailFilter);
		}
		return tagId;
	}

	/**
	 * Makes two passes. The first loads every detail dimhash into a Bloom filter; the second scans
	 * the summary rows in the org/period range and stamps those whose dimhash might be present.
	 */
	private String tagIncrementSummaryDataByBloomFilter(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
		QFilter summaryOrgPeriodQFilter = null;
		if (dto.needCaculate()) {
			summaryOrgPeriodQFilter = dto.getOrgPeriodQFilter(true, false);
		} else {
			summaryOrgPeriodQFilter = dto.getOrgPeriodQFilter(false);
		}
		String summaryEntityNumber = dto.getEntityName();
		String detailEntityNumber = dto.getDetailEntityName();
		String orgFieldName = dto.getOrgNumber();
		String periodFieldName = dto.getPeriodNumber();

		long startTime = System.currentTimeMillis();
		long detailCount = 0L;
		// Sized for 10,000,000 hashes at a 1% false-positive rate; past that count the rate grows.
		// A false positive only tags an extra summary row, and a Bloom filter never misses a hash
		// it was given.
		BloomFilter<String> bloomFilter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 10000000, 0.01);
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryDetailModelDimhash", detailEntityNumber, "dimhash",
				new QFilter[] { modelDetailFilter }, null)) {
			for (Row row : ds) {
				String dimhash = row.getString("dimhash");
				if (StringUtils.isBlank(dimhash)) {
					// A blank dimhash stops the run; the exception reaches summary()'s catch
					// block, which releases the lock and records the error.
					throw new KDBizException(String.format("detail model %s data's dimhash is empty, stop summary", summaryEntityNumber));
				}
				detailCount++;
				bloomFilter.put(dimhash);
			}
		}

		long costTime = System.currentTimeMillis() - startTime;
		logger.info("build detail model {} data bloomFilter cost {}ms, total count is {}", summaryEntityNumber, costTime,
				detailCount);

		startTime = System.currentTimeMillis();

		// Each call stamps its rows with a new global id, so rows tagged by earlier runs are not
		// selected by this run's importbatch filter.
		String tagId = String.valueOf(DB.genGlobalLongId());
		int batchSize = 100000;
		int batchIndex = 1;
		long summaryCount = 0L, updateCount = 0L;
		List<Object[]> params = new ArrayList<Object[]>(batchSize);
		String updateSql = dto.getUpdateSummaryImportBatchSQL().toUpdateSQL();

		try (DataSet ds = QueryServiceHelper.queryDataSet("querySummaryModelDimhash", summaryEntityNumber,
				StringUtils.join(new String[] { "id", orgFieldName, periodFieldName, "dimhash" }, ","),
				new QFilter[] { summaryOrgPeriodQFilter }, null)) {
			for (Row row : ds) {
				String dimhash = row.getString("dimhash");
				if (StringUtils.isBlank(dimhash)) {
					throw new KDBizException(String.format("summary model %s data's dimhash is empty, stop summary", summaryEntityNumber));
				}
				summaryCount++;
				if (bloomFilter.mightContain(dimhash)) {
					updateCount++;
					params.add(new Object[] { tagId, row.getLong("id"), row.getLong(orgFieldName),
							row.getLong(periodFieldName) });
					// Updates are sent in batches of 100000 rows. The call after the loop sends
					// whatever is pending when the scan ends, including the case where nothing
					// matched.
					if (params.size() == batchSize) {
						logger.info("begin update summary model {} data's dimhash, batchIndex is {}, batchSize is {}", summaryEntityNumber,
								batchIndex++, batchSize);
						FAFAlgoX.executeBatchDB(updateSql, params);
					}
				}
			}
		}

		FAFAlgoX.executeBatchDB(updateSql, params);
		costTime = System.currentTimeMillis() - startTime;
		logger.info("tag summary model {} data cost {}ms, total count is {}, actual hit count is {}", summaryEntityNumber,
				costTime, summaryCount, updateCount);
		return tagId;
	}

	/**
	 * Updates the summary table directly, once per detail row, matching on dimhash within the
	 * org/period condition. Duplicate detail dimhashes simply repeat the same update.
	 */
	private String tagIncrementSummaryDataByDetailDimhash(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
		long startTime = System.currentTimeMillis();

		QFilter summaryOrgPeriodQFilter = null;
		if (dto.needCaculate()) {
			summaryOrgPeriodQFilter = dto.getOrgPeriodQFilter(true, false);
		} else {
			summaryOrgPeriodQFilter = dto.getOrgPeriodQFilter(false);
		}
		String summaryEntityNumber = dto.getEntityName();
		String summaryTableNumber = dto.getTableNumber();
		String detailEntityNumber = dto.getDetailEntityName();
		String orgFieldName = dto.getOrgNumber();
		String periodFieldName = dto.getPeriodNumber();

		// The filter text is reused as raw SQL. Prefixing "f" turns field names into column names,
		// for example org becomes forg, matching the f-prefixed columns in the update statement.
		String summaryOrgPeriodQFilterCondition = summaryOrgPeriodQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName)
				.replaceAll(periodFieldName, "f" + periodFieldName);

		// With table t_sum this gives "update t_sum set fimportbatch=? where <condition> and
		// fdimhash=?", and each parameter row is {tagId, dimhash}.
		String updateSql = String.format("update %s set f%s=? where %s and f%s=?",
				summaryTableNumber, "importbatch", summaryOrgPeriodQFilterCondition, "dimhash");

		String tagId = String.valueOf(DB.genGlobalLongId());
		int batchSize = 100000;
		int batchIndex = 1;
		long updateCount = 0L;
		List<Object[]> params = new ArrayList<Object[]>(batchSize);

		try (DataSet ds = QueryServiceHelper.queryDataSet("tagSummaryByDimHash", detailEntityNumber, "dimhash",
				new QFilter[] { modelDetailFilter }, null)) {
			for (Row row : ds) {
				String dimhash = row.getString("dimhash");
				if (StringUtils.isBlank(dimhash)) {
					throw new KDBizException(String.format("detail model %s data's dimhash is empty, stop summary", summaryEntityNumber));
				}
				updateCount++;
				params.add(new Object[] { tagId, dimhash });
				if (params.size() == batchSize) {
					logger.info("begin update summary model {} data's dimhash, batchIndex is {}, batchSize is {}", summaryEntityNumber,
							batchIndex++, batchSize);
					FAFAlgoX.executeBatchDB(updateSql, params);
				}
			}
		}

		FAFAlgoX.executeBatchDB(updateSql, params);
		long costTime = System.currentTimeMillis() - startTime;
		logger.info("tag summary model {} data cost {}ms, total update count is {}", summaryEntityNumber, costTime, updateCount);
		return tagId;
	}

	/**
	 * For IMPORT_DATA, only detail rows whose operationstatus is the UNUSED code are summarized
	 * and tagged.
	 */
	private QFilter buildModelDetailQFilter(FAFSummaryDataDTO dto) {
		QFilter orgPeriodFilter = dto.getOrgPeriodQFilter(false);
		if (summaryScene == FAFSummarySceneEnum.IMPORT_DATA) {
			orgPeriodFilter = orgPeriodFilter.and("operationstatus", "=", OperationStatusEnum.UNUSED.getCode());
		}
		return orgPeriodFilter;
	}

	/**
	 * Splits the detail filter into as many partitions as the DTO's parallelism allows, creating
	 * one OrmInput per partition so the job can read them concurrently.
	 */
	private OrmInput[] buildModelDetailOrmInputs(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
		int parallel = dto.getOrmInputParallelism();
		QFilter[] parallelQFilters = FAFAlgoX.parallelQFilters(parallel, new QFilter[] { modelDetailFilter });
		List<OrmInput> ormInputList = new ArrayList<OrmInput>(parallelQFilters.length);
		for (QFilter qFilter : parallelQFilters) {
			ormInputList.add(new OrmInput("pa.summaryAndCalculate", dto.getDetailEntityName(), dto.getSelectFields(), new QFilter[] { qFilter }));
		}
		return ormInputList.toArray(new OrmInput[0]);
	}

	/**
	 * Reads the summary entity with the same select fields as the detail inputs, so the two sides
	 * line up field by field for the co-group and union.
	 */
	private OrmInput[] buildModelSummaryOrmInputs(FAFSummaryDataDTO dto, String summaryTagId, boolean isExpandPeriod) {
		QFilter orgPeriodFilter = dto.getOrgPeriodQFilter(isExpandPeriod);
		if (StringUtils.isNotBlank(summaryTagId)) {
			orgPeriodFilter.and("importbatch", "=", summaryTagId);
		}

		int parallel = dto.getOrmInputParallelism();
		QFilter[] parallelQFilters = FAFAlgoX.parallelQFilters(parallel, new QFilter[] { orgPeriodFilter });
		List<OrmInput> ormInputList = new ArrayList<OrmInput>(parallelQFilters.length);
		for (QFilter qFilter : parallelQFilters) {
			ormInputList.add(new OrmInput("pa.summaryAndCalculate", dto.getEntityName(), dto.getSelectFields(), new QFilter[] { qFilter }));
		}
		return ormInputList.toArray(new OrmInput[0]);
	}

	/**
	 * Runs the DTO's rollback statement on its route; when the DTO supplies none, nothing is done.
	 */
	private void rollbackSummary(FAFSummaryDataDTO dto) {
		FAFExecuteDB executeDB = dto.getRollbackExcuteDBs();
		if (executeDB != null) {
			DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
		}
	}

	/**
	 * Keeps the field order and swaps only the join's left field. For example, [org, period,
	 * product] with left field product and replacement productgroup becomes [org, period,
	 * productgroup].
	 */
	private String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
		return Arrays.stream(fields_dimension).flatMap(field -> {
			if (field.equals(leftJoin.getLeftField())) {
				return Stream.of(leftJoin.getReplaceGroupField());
			}
			return Stream.of(field);
		}).toArray(String[]::new);
	}

}
