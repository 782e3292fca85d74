/*
 * Builds an AlgoX data flow that computes an index. An aggregate index groups its ORM input and
 * applies one aggregate, while a formula index full-joins the results of all its aggregate parts
 * on the grouping fields and then evaluates its formula row by row. calculate(IComparison) first
 * computes current values with FAFComparisonMetaEnum.NONE. Then, for each configured comparison
 * code, it recomputes the same index on offset input, shifts the period, left-joins the result
 * onto the current rows and maps the joined rows into a wide comparison row.
 */
package kd.macc.faf.fas.service.impl;

import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.IProcess;
import kd.macc.faf.fas.index.func.FAFAvgReduceFunction;
import kd.macc.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFJoinFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.FAFAlgoxBaseService;

public class FAFIndexAlgoxCalculateServiceImpl extends FAFAlgoxBaseService {

	@Deprecated
	public DataSetX createAlgoXFlow(FAFIndex fasIndex) {
		// Computes the index, then strips the link rows that the aggregate step appended through
		// addLinkRow.
		DataSetX result = calculate(fasIndex);
		return removeLinkRow(result);
	}

	@Override
	public DataSetX calculate(IComparison comparison) {
		// fasIndex所有的聚合合并成宽列(横向关联)，公式计算
		DataSetX result = calculate(comparison, FAFComparisonMetaEnum.NONE);
		// A null base result, which happens when there is no ORM input, skips comparison and is
		// returned as null.
		if (comparison.needComparison() && result != null) {
			// The grouping fields also serve as join keys, so comparison rows line up with current
			// rows that have the same group values.
			String[] grouper = getGrouper(comparison);
			// 配置同环比
			List<String> metaList = comparison.getComparisonMetaList();
			// With an empty code list nothing is joined or mapped, and the base result is returned
			// as it is.
			if (metaList.size() > 0) {
				for (String cmetaCode : metaList) {
					FAFComparisonMetaEnum cmeta = FAFComparisonMetaEnum.getEnum(cmetaCode);
					// The same index is recomputed on the offset input for this code; null means
					// there is no input, and the code is skipped.
					DataSetX right = calculate(comparison, cmeta);
					if (right != null) {
						// 重设时间
						right = right.map(new FAFOffsetMapFunction(right.getRowMeta(), comparison.getPeriodFieldName(),
								comparison.getLinkMap().get(cmetaCode)));
						// The left join keeps every current row even when the comparison period
						// has no matching group.
						JoinDataSetX joinDataSetX = result.leftJoin(right);
						for (String group : grouper) {
							joinDataSetX = joinDataSetX.on(group, group);
						}
						// Rebinding result makes the next comparison join against the row meta
						// that has already been widened.
						result = joinDataSetX.withFunc(
								new FAFJoinFunction(result.getRowMeta(), right.getRowMeta(), grouper));
					}
				}
				// 把计算后的维度转化为横向宽表（组织、部门、期间、金额、同期金额、同比）
				result = result.map(new FAFComparisonMapFunction(result.getRowMeta(), comparison));
			}
		}
		return result;
	}

	/**
	 * Dispatches on the runtime type and tests aggregate first, so a process implementing both
	 * interfaces is treated as an aggregate.
	 */
	private DataSetX calculate(IProcess process, FAFComparisonMetaEnum cmeta) {
		if (process instanceof IAggregateProcess) {
			return calculateAggregate((IAggregateProcess) process, cmeta);
		} else if (process instanceof IFormulaProcess) {
			return calculateFormula((IFormulaProcess) process, cmeta);
		} else {
			throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
		}
	}

	private DataSetX calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
		// NONE reads current data; any other meta reads the offset input registered under its
		// code.
		OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE) ? process.getOrmInput()
				: process.getOffsetOrmInput(cmeta.getCode());
		if (input == null) {
			return null;
		}
		DataSetX dataSetX = session.fromInput(input);
		// 时间处理
		FAFDateProcess dateProcess = process.getDateProcess();
		// Dates are converted only when the process asks for it and the row meta actually holds a
		// date field.
		if (dateProcess.needProcess() && containDateField(dataSetX.getRowMeta())) {
			// 有转换操作
			dataSetX = dataSetX.map(new FAFDateTimeToDateMapFunction(dataSetX.getRowMeta(), dateProcess));
		}
		// The output column carries the comparison prefix, which keeps current and comparison
		// measures apart after the join.
		String fieldName = process.getFieldName(cmeta.getPrefix());
		Grouper grouper = dataSetX.groupBy(process.grouper());
		String aggregate = process.getAggregate();
		final DataSetX result;
		if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
			result = grouper.sum(process.getAggmeasure(), fieldName);
		} else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
			// COUNT counts the id field rather than the configured measure.
			result = grouper.count("id", fieldName);
		} else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
			// Average uses a custom reduce over each group instead of a built-in aggregate.
			result = grouper.reduceGroup(new FAFAvgReduceFunction(dataSetX.getRowMeta(), process, fieldName));
		} else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
			result = grouper.max(process.getAggmeasure(), fieldName);
		} else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
			result = grouper.min(process.getAggmeasure(), fieldName);
		} else {
			// An unrecognised aggregate name stops the whole calculation with a business
			// exception.
			throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式: %s", "FAFIndexAlgoxCalculateServiceImpl_0", "macc-faf-business"), aggregate));
		}
		return addLinkRow(result);
	}

	private DataSetX calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
		List<IAggregateProcess> list = process.getAllAggregateProcess();
		DataSetX result = null;
		String[] grouper = getGrouper(process);
		if (list.size() > 0) {
			// The first part is the join base; if it yields null, the formula result is null even
			// when later parts have data.
			DataSetX left = calculateAggregate(list.get(0), cmeta);
			if (left != null && list.size() > 1) {
				for (int i = 1; i < list.size(); i++) {
					DataSetX right = calculateAggregate(list.get(i), cmeta);
					// A part without input is skipped, so its measure column is absent from the
					// joined rows.
					if (right != null) {
						// 横向全关联
						JoinDataSetX joinDataSetX = left.fullJoin(right);
						for (String group : grouper) {
							joinDataSetX = joinDataSetX.on(group, group);
						}
						left = joinDataSetX
								.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
					}
				}
			}
			// 计算公式
			if (left != null) {
				// The formula is evaluated per row with the same comparison meta that named the
				// measure columns.
				result = left.map(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta));
			}
		}
		return result;
	}
}
