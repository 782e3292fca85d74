/*
 * Merges detail rows into summary rows incrementally, taking up to 1000 merge inputs per exec call
 * into the caller's session. For each input, detail rows are co-grouped with summary rows on every
 * dimension field. Rows with collectstatus 0 write their summaryid back to the detail table, and
 * rows with 1 continue toward the summary table. When the summary needs calculation, those rows
 * are also combined with previous-period rows. summaryid then splits the rows into updates (0) and
 * inserts (1).
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.func.CalcAndComplementCoGroupFunction;
import kd.macc.faf.datasync.exec.func.FillDimensionHashMapFunction;
import kd.macc.faf.datasync.exec.func.IncrementSummaryCoGroupFunction;
import kd.macc.faf.datasync.exec.func.IncrementSummaryGroupReduceFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;

/**
 * 增量汇总runner
 * @see AlgoxSummaryExec
 */
public class AlgoxIncrementSummaryExec implements Exec<JobSession, Boolean> {
	/**
	 * batch 批次.
	 */
	private final static int batchSize = 1000;
	private final DataExecSummary syncSummary;
	private final List<MergeInput> mergeInputs;
	/**
	 * pos is a cursor into mergeInputs and is shared across exec calls. hasNext and exec both read
	 * it, so the runner is consumed once.
	 */
	private int pos = 0;

	public AlgoxIncrementSummaryExec(DataExecSummary summary) {
		this.syncSummary = summary;
		this.mergeInputs = summary.getIncrementMergeInputs();
	}

	@Override
	public boolean hasNext() {
		return mergeInputs != null && pos < mergeInputs.size();
	}

	@Override
	public Boolean exec(JobSession session) {

		if (hasNext()) {
			// Example with 2500 inputs: the calls take 0–999, then 1000–1999, then 2000–2499.
			// After that pos is 3000 and hasNext is false.
			List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
			// pos moves by the full batch size even when the last batch is shorter. The pos < size
			// test still stops the loop.
			pos += batchSize;
			if (collect.isEmpty()) {
				return null;
			}

			for (MergeInput mergeInput : collect) {
				execSummary(session, mergeInput);
			}

			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 过程： 根据mergeInput对明细数据进行增量聚合
	 */
	private void execSummary(JobSession session, MergeInput mergeInput) {
		DataSyncModel syncModel = syncSummary.getModel();
		DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());

		// hash维度处理
		DataSetX dsxSummary;
		// With hash dimensions, a dimhash value is filled into each detail row, and the summary
		// side is rebuilt by grouping the detail rows per org. Without them, the merge input's
		// stored summary rows are used.
		if (syncModel.haveHashDim()) {
			dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));

			dsxSummary = dsxDetail.groupBy(new String[]{syncModel.getOrgNumber()})
					.reduceGroup(new IncrementSummaryGroupReduceFunction(dsxDetail.getRowMeta(), syncSummary));

		} else {
			dsxSummary = session.fromInput(mergeInput.getSumInput());
		}

		// 过滤需要计算的期间
		DataSetX dsxPeriod = syncSummary.needCalc()? dsxSummary.filter(syncModel.getPeriodNumber()
				+ " = " + syncSummary.getPeriodId()) : dsxSummary;

		// 明细和汇总生成的数据集进行合并
		List<String> fields = syncModel.getAllDimensionFields();
		// The co-group key includes the period, unlike coCalc, so detail rows only meet summary
		// rows of the same period.
		CoGroupDataSetX dsxCo = dsxDetail.coGroup(dsxPeriod, new IncrementSummaryCoGroupFunction(dsxDetail.getRowMeta(),
				fields, syncModel.getOrdinaryMeasure()));

		for (String field : fields) {
			dsxCo.on(field, field);
		}

		// output to detail table
		outToDetailTable(dsxCo.filter("collectstatus = 0"));
		// Only these rows reach the summary side. Rows with collectstatus 0 have already gone to
		// the detail-table update.
		DataSetX dsxSum = dsxCo.filter("collectstatus = 1");

		// 是否补齐或者更新已有数据
		if(syncSummary.needCalc()){
			// 获取上期数据
			DataSetX dsxPreData = dsxSummary.filter(syncModel.getPeriodNumber() + "= " + syncSummary.getPrePeriodId());
			// The previous-period rows come from dsxSummary before the period filter, so they are
			// still there to be filtered by the previous period id.
			dsxSum = coCalc(dsxSum, dsxPreData);
		}

		// update sum and insert sum
		DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(syncModel.getUpdateSelectRows());
		// Rows with summaryid 0 are treated as existing summaries. They are projected to the
		// model's update columns and sent through the update SQL.
		Output updateOutput = new XDbOutput("fias", syncModel.getUpdateSumTableSQL(),dsXfilterUpdate.getRowMeta());
		dsXfilterUpdate.output(updateOutput);

		// Rows with summaryid 1 are inserted, after the id and status columns that the insert does
		// not take are removed.
		DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid", "operationstatus",
				"collectstatus"});

		// output to summary table
		outToSumTable(dsxOutToSum);
	}

	/* 与上期数据按维度（期间除外）合并计算 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = syncSummary.getModel();
		// The join runs on every dimension except the period, so each current row pairs with its
		// previous-period row.
		CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData, new CalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), syncSummary.buildDataExecCalculate()));
		List<String> fields = syncModel.getAllDimensionFields();
		for (String field : fields) {
			if (Objects.equals(field, syncModel.getPeriodNumber()))
				continue;
			coGroupDataSetX.on(field, field);
		}
		return coGroupDataSetX;
	}

	private void outToDetailTable(DataSetX dsxOutToDetail) {
		DataSyncModel syncModel = syncSummary.getModel();
		FAFSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
		// The output's row meta comes from the SQL builder, not from the dataset. The selected
		// columns must therefore line up with the builder: dimhash is included only when the model
		// has hash dimensions.
		Output dbOutputDetail = new XDbOutput("fias", updateDetail.toUpdateSQL(),updateDetail.getRowMeta());
		if (syncModel.haveHashDim())
			dsxOutToDetail.select(new String[]{"summaryid", "dimhash", "id"}).output(dbOutputDetail);
		else
			dsxOutToDetail.select(new String[]{"summaryid", "id"}).output(dbOutputDetail);
	}

	private void outToSumTable(DataSetX dsxOutToSum) {
		DataSyncModel syncModel = syncSummary.getModel();

		// create time
		if (syncModel.isHaveTimeField()) {
			// All rows in one build share a single creation time, taken when the job is built.
			dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)},
					new Object[]{new Date()});
		}

		String insertSQL = syncModel.getInsertSumTableSQL();
		Output dbOutputSum = new XDbOutput("fias", insertSQL, dsxOutToSum.getRowMeta());
		dsxOutToSum.output(dbOutputSum);
	}

}
