/*
 * Turns a sync model and its parameters into the inputs that merge detail-entity rows into the
 * summary entity, and into the calculation setup. getMergeInputs builds full-sync detail inputs
 * and, when needCalc holds, summary inputs for the previous period. getIncrementMergeInputs splits
 * the organisations into batches and pairs detail and summary inputs. Filters use either a date
 * range on the period field or period ids, depending on the time type. The previous period id is
 * looked up on first use and cached in prePeriodId.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.enums.TimeTypeEnum;

/**
 * <pre>
 *     数据同步 执行用的模型
 * </pre>
 */
public class DataExecSummary implements Serializable {

    private static final long serialVersionUID = -5484876038590466914L;

    private final DataSyncModel model;
    private final DataSyncParams params;
    private Long prePeriodId;

    public DataExecSummary(DynamicObject model, DataSyncParams params) {
        this(new DataSyncModel(model), params);
    }

    public DataExecSummary(DataSyncModel model, DataSyncParams params) {
        this.model = model;
        this.params = params;
    }


    public DataSyncParams getParams() {
        return params;
    }

    public DataSyncModel getModel() {
        return model;
    }

    /**
     * 是否需要计算
     */
    public boolean needCalc() {
        // All three must hold: calculation is switched on, the time type is the period type, and
        // the model has at least one calculated measure.
        return params.getExecCalc() && TimeTypeEnum.PERIOD.getCode().equals(params.getTimeType())  //只有期间汇总时才进行计算
                && !getModel().getCalcMeasureList().isEmpty();
    }

    /**
     * <pre>
     *     执行合并前用来过滤获取数据的参数
     * </pre>
     */
    public List<MergeInput> getMergeInputs() {
        MergeInput mergeInput = new MergeInput();
        // The argument false builds filters for the current period(s).
        List<QFilter> execQFilters = getExecQFilters(false);
        if (execQFilters == null) {
            // getExecQFilters returns null only for a single-period run whose period id is null.
            throw new KDBizException("data sync end ,summary params is null.");
        }
        Input[] inputs = new Input[execQFilters.size()];
        for (int i = 0; i < execQFilters.size(); i++) {
            // One detail-entity input per filter, with summaryid added to the selected fields.
            inputs[i] = new OrmInput("faf.summary.input", model.getEntitynumber_d(), model.getSelectFields() + ",summaryid", execQFilters.get(i).toArray());
        }
        mergeInput.setDetailInput(inputs);
        if (needCalc()) {
            List<QFilter> prePeriodQfilter = getExecQFilters(true);
            if (prePeriodQfilter == null || prePeriodQfilter.isEmpty()) {
                // With no previous-period filter, an empty input that uses the summary entity's
                // row layout still fills the sum side with the expected columns.
                RowMeta rowMeta = ORM.create().createRowMeta(model.getEntitynumber(), model.getSelectFields());
                mergeInput.setSumInput(new Input[]{new EmptyInput(rowMeta)});
            } else {
                Input[] inputsSum = new Input[prePeriodQfilter.size()];
                for (int i = 0; i < prePeriodQfilter.size(); i++) {
                    inputsSum[i] = new OrmInput("faf.summary.input", model.getEntitynumber(), model.getSelectFields(), prePeriodQfilter.get(i).toArray());
                }
                mergeInput.setSumInput(inputsSum);
            }
        }
        return Collections.singletonList(mergeInput);
    }

    /**
     * 获取增量同步的输入
     */
    public List<MergeInput> getIncrementMergeInputs() {
        MergeInput mergeInput = new MergeInput();

        // 明细组织、期间
        List<QFilter> detailQFilters = getOrgQFilter();
        for (QFilter qFilter : detailQFilters) {
            qFilter.and(getPeriodQFilter(false));
        }
        Input[] detailInputs = new Input[detailQFilters.size()];
        for (int i = 0; i < detailQFilters.size(); i++) {
            detailInputs[i] = new OrmInput("faf.summary.input", model.getEntitynumber_d(), model.getSelectFields() + ",summaryid", detailQFilters.get(i).toArray());
        }
        mergeInput.setDetailInput(detailInputs);

        // 汇总组织、期间
        List<QFilter> sumQFilters = getOrgQFilter();
        for (QFilter qFilter : sumQFilters) {
            // The summary side asks for the previous period as well (true), so the merge sees last
            // period's stored sums next to the current detail.
            qFilter.and(getPeriodQFilter(true));
        }
        Input[] sumInputs = new Input[sumQFilters.size()];
        for (int i = 0; i < sumQFilters.size(); i++) {
            sumInputs[i] = new OrmInput("faf.summary.input", model.getEntitynumber(), model.getSelectFields(), sumQFilters.get(i).toArray());
        }
        mergeInput.setSumInput(sumInputs);

        return Collections.singletonList(mergeInput);
    }


    public Long getPeriodId() {
        return params.getPeriodId();
    }


    public Long getPrePeriodId() {
        if (prePeriodId == null) {
            prePeriodId = getOnePrePeriod(params.getPeriodId());
        }
        return prePeriodId;
    }

    /**
     * 构造获取所有数据的过滤条件以及获取上期数据的过滤信息
     */
    private List<QFilter> getExecQFilters(boolean isPrePeriodData) {
        // The list holds a single filter over all organisations. Any time condition is attached to
        // that filter.
        List<QFilter> qFilters = new ArrayList<>(101);
        qFilters.add(new QFilter(model.getOrgNumber(), "in", params.getOrgIdSet()));

        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {//按日期
            QFilter dateFilter = getTimeRangeQFilter();
            for (QFilter qFilter : qFilters) {
                qFilter.and(dateFilter);
            }
        } else {
            Set<Long> periodIdSet = params.getPeriodIdSet();
            // With several periods, one "in" filter covers all of them and isPrePeriodData has no
            // effect, so the current and previous filters are the same.
            if (periodIdSet.size() > 1) {//期间不止一个
                QFilter periodFilter = new QFilter(model.getPeriodNumber(), "in", periodIdSet);
                for (QFilter qFilter : qFilters) {
                    qFilter.and(periodFilter);
                }
            } else {
                // For a single period, the flag chooses between the previous and the current
                // period id. A null id makes the caller see null.
                Long periodId = isPrePeriodData ? getPrePeriodId() : getPeriodId();
                if (periodId == null) {
                    return null;
                }
                QFilter periodFilter = new QFilter(model.getPeriodNumber(), "=", periodId);
                for (QFilter qFilter : qFilters) {
                    qFilter.and(periodFilter);
                }
            }
        }
        return qFilters;
    }

    public List<QFilter> getOrgQFilter() {
        //10个一组进行
        List<QFilter> list = new ArrayList<>(10);
        Set<Long> orgIdSet = params.getOrgIdSet();
        // Batch size is size/10+1, which keeps the number of batches at 10 or fewer. Example: 25
        // ids give a size of 3, so 8 full batches plus one batch of 1 id, 9 in total. An empty set
        // gives an empty list.
        int count = (orgIdSet.size() / 10) + 1;
        List<Object> orgIdList = new ArrayList<>(count);
        for (Long orgid : orgIdSet) {
            // A full batch is flushed only when the next id arrives. The last, partial batch is
            // added after the loop.
            if (orgIdList.size() >= count) {
                list.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
                orgIdList = new ArrayList<>(count);
            }
            orgIdList.add(orgid);
        }
        if (!orgIdList.isEmpty()) {
            list.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
        }

        return list;

    }

    /**
     * For the date time type the result is the date range and containPrePeriod is ignored.
     * Otherwise, for example, current 105 with previous 104 gives "in (105, 104)".
     */
    public QFilter getPeriodQFilter(boolean containPrePeriod) {
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {//按日期
            return getTimeRangeQFilter();
        }
        List<Object> list = new ArrayList<>();
        list.add(getPeriodId());
        if (containPrePeriod && getPrePeriodId() != null) {
            list.add(getPrePeriodId());
        }
        return new QFilter(model.getPeriodNumber(), "in", list);
    }

    /**
     * 构造日期段的过滤条件
     */
    private QFilter getTimeRangeQFilter() {
        // With only a start date the filter is ">="; with both dates it is a closed range; with
        // neither it returns null.
        QFilter qFilter = null;
        if (params.getStartDate() != null) {
            qFilter = new QFilter(model.getPeriodNumber(), ">=", params.getStartDate());
        }
        if (params.getEndDate() != null) {
            QFilter temp = new QFilter(model.getPeriodNumber(), "<=", params.getEndDate());
            qFilter = qFilter == null ? temp : qFilter.and(temp);
        }
        return qFilter;
    }


    /**
     * 查询比当前期间早的最近的普通期间 id
     */
    private Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        // Without calculated measures the lookup is skipped and null is returned.
        if (calcMeasures == null || calcMeasures.isEmpty()) {
            return null;
        }
        Object periodtypeID = model.getPeriodtypeID();
        // Takes the first period, by descending number, that has the model's period type, is not
        // an adjusting period, and has an id below the current one.
        QFilter qFilter = new QFilter("periodtype", "=", periodtypeID) // 所属方案期间类型
                .and("isadjustperiod", "=", "0") // 是普通期间
                .and("id", "<", periodId); // 比当前早的期间

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-getOnePrePeriod", "bd_period",
                "id", qFilter.toArray(), "number desc", 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                return row.getLong("id");
            }
        }
        return null;
    }

    /**
     * 获取计算因子信息
     */
    public DataExecCalculate buildDataExecCalculate() {
        DataExecCalculate execCalculate = new DataExecCalculate();
        //分录科目字段标识
        execCalculate.setAccountNumber(model.getAccountFieldNumber());
        //分录期间字段标识
        execCalculate.setPeriodNumber(model.getPeriodNumber());
        //期间
        execCalculate.setPeriodId(getPeriodId());
        //普通字段
        execCalculate.setOrdinaryMeasure(model.getOrdinaryMeasure());

        // Fresh copies, so the match flags set below belong to this DataExecCalculate only.
        List<CalcMeasure> calcMeasures = getCalcMeasureList();

        //处理维度
        Set<String> fields = calcMeasures.stream().map(CalcMeasure::getDimensionattrnb)
                .flatMap(s -> Arrays.stream(s.split(",")))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Map<String, Object> periodCalcMap = queryPeriodCalcMap(fields, getPeriodId());
        Map<String, Object> prePeriodCalcMap = queryPeriodCalcMap(fields,getPrePeriodId());

        for (CalcMeasure calcMeasure : calcMeasures) {
            //作用维度判断的设置
            calcMeasure.calc(periodCalcMap, prePeriodCalcMap);
            execCalculate.getCalcMeasureList().add(calcMeasure);
        }
        //如果有空白 作用维度 ，则需要查询科目损益类型为0的科目
        if (haveBlankDimensionattrnb(calcMeasures)) {
            execCalculate.setPltype0Set(model.queryAccountPltype0Set());
        }

        return execCalculate;
    }

    private boolean haveBlankDimensionattrnb(List<CalcMeasure> calcMeasures) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each call returns new copies with match false and unset indexes.
     */
    public List<CalcMeasure> getCalcMeasureList() {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        return calcMeasures
                .stream()
                .map(CalcMeasure::new)
                .collect(Collectors.toList());
    }

    /**
     * Reads only the first row for the given period id, with one entry per requested field. If no
     * row is found, an empty map is returned, so every lookup on it gives null.
     */
    public Map<String, Object> queryPeriodCalcMap(Set<String> fields,Long periodId) {
        String selectFields = String.join(",", fields);
        QFilter qFilter = new QFilter("id", "=", periodId);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap", "bd_period",
                selectFields, qFilter.toArray(), null, 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                Map<String, Object> map = new HashMap<>(fields.size());
                for (String field : fields) {
                    map.put(field, row.get(field));
                }

                return map;
            }

        }

        return Collections.emptyMap();
    }

}
