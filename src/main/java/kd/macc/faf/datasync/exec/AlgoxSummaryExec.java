/*
 * Fully summarises detail rows, taking up to 1000 merge inputs per exec call into one session.
 * Each detail input can get a dimension hash, and is then grouped on every dimension field and
 * reduced over the ordinary measures. Rows with collectstatus 0 write back to the detail table.
 * The remaining rows are optionally co-grouped with existing summary rows, and only rows with
 * summaryid 1 are inserted. Unlike the incremental runner, this path has no update output.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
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
import kd.macc.faf.datasync.exec.func.SyncDataToSumGroupReduceFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;

/**
 * 汇总runner
 * @see AlgoxIncrementSummaryExec
 */
public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {
	/**
	 * batch 批次.
	 */
	private final static int batchSize = 1000;
	private final DataExecSummary syncSummary;
	private final List<MergeInput> mergeInputs;
	/**
	 * pos is a cursor that outlives exec calls. It advances by 1000 per batch, even for a short
	 * last batch, until it reaches or passes the list size.
	 */
	private int pos = 0;

	public AlgoxSummaryExec(DataExecSummary summary) {
		this.syncSummary = summary;
		this.mergeInputs = summary.getMergeInputs();
	}

	@Override
	public boolean hasNext() {
		return mergeInputs != null && pos < mergeInputs.size();
	}

	@Override
	public Boolean exec(JobSession session) {

		if (hasNext()) {
			List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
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
	 * 过程：计算维度的hash值，再按全部维度分组汇总
	 */
	private void execSummary(JobSession session, MergeInput mergeInput) {
		DataSyncModel syncModel = syncSummary.getModel();
		DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());

		// hash维度处理
		if (syncModel.haveHashDim()) {
			dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(),
					syncModel.getHashDimensionList()));
		}

		// Grouping on all dimension fields, period included, gives one reduced summary row per
		// distinct dimension combination.
		DataSetX dsxGroup = dsxDetail.groupBy(syncModel.getAllDimensionFieldArray())
				.reduceGroup(new SyncDataToSumGroupReduceFunction(dsxDetail.getRowMeta(),
						syncModel.getOrdinaryMeasure()));

		// 输出更新明细表
		outToDetailTable(dsxGroup.filter("collectstatus = 0"));
		// Only rows marked 1 continue to the summary merge and insert.
		DataSetX dsxSum = dsxGroup.filter("collectstatus = 1");

		// 与已有汇总数据合并计算
		Input[] preDataInput = mergeInput.getSumInput();
		// A null summary input skips the merge, and the grouped rows are inserted as they are.
		if (preDataInput != null) {
			DataSetX dsxPreData = session.fromInput(preDataInput);
			// Every existing summary row gets the constant summaryid 1 before it is passed to the
			// co-group function.
			dsxPreData = dsxPreData.addFields(new Field[]{new Field("summaryid", DataType.LongType)},
					new Object[]{1L});

			dsxSum = coCalc(dsxSum, dsxPreData);
		}

		// 只进行新增汇总表数据。
		DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid", "operationstatus",
				"collectstatus"});

		// create time
		if (syncModel.isHaveTimeField()) {
			// new Date() runs once per build, so all rows inserted in this batch share the same
			// creation time.
			dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)},
					new Object[]{new Date()});
		}

		String insertSQL = syncModel.getInsertSumTableSQL();

		// output to summary table
		Output dbOutputSum = new XDbOutput("fias", insertSQL, dsxOutToSum.getRowMeta());
		dsxOutToSum.output(dbOutputSum);
	}

	/* 与上期数据按维度（期间除外）合并计算 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = syncSummary.getModel();
		// The period is skipped as a join key, so rows with equal non-period dimensions pair up
		// across periods.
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
		// The detail update takes its row meta from the SQL builder. The selected columns follow
		// it, and dimhash is added only when hash dimensions exist.
		Output dbOutputDetail = new XDbOutput("fias", updateDetail.toUpdateSQL(),updateDetail.getRowMeta());
		if (syncModel.haveHashDim())
			dsxOutToDetail.select(new String[]{"summaryid", "dimhash", "id"}).output(dbOutputDetail);
		else
			dsxOutToDetail.select(new String[]{"summaryid", "id"}).output(dbOutputDetail);
	}
}
