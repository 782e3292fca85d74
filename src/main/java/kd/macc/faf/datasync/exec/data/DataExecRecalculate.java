/*
 * Builds the inputs and the calculation setup needed to recalculate the stored summary entity for
 * one period and a set of organisations. getCurrPeriodSumInput and getPrevPeriodSumInput read that
 * entity filtered by organisation and by the current or the previous period.
 * buildDataExecCalculate copies the model's measures, reads the dimension values of both periods
 * and marks each measure as matching or not. The previous period id is looked up on first use and
 * cached in prePeriodId, which both paths share.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataExecRecalculate implements Serializable {

    private static final long serialVersionUID = -5971658458878080379L;

    private DataSyncModel model;
    private DataRecalculateParam param;
    /**
     * A null value means either "not looked up yet" or "no earlier period found". In the second
     * case the query is repeated on every call.
     */
    private Long prePeriodId;


    public DataExecRecalculate(DynamicObject model, DataRecalculateParam param) {
        this(new DataSyncModel(model), param);
    }

    public DataExecRecalculate(DataSyncModel model, DataRecalculateParam param) {
        this.model = model;
        this.param = param;
    }


    /**
     * 根据当前参数构造的条件，获取当期数据
     */
    public Input getCurrPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        QFilter periodQFilter = getPeriodQFilter(param.getPeriodId());

        // One ORM input over the summary entity's selected fields, restricted by both the
        // organisation filter and the period filter.
        return new OrmInput("faf.recalc.currperiod.input", model.getEntitynumber(), model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }

    /**
     * 根据当前参数构造的条件，获取上期数据
     */
    public Input getPrevPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        // When no previous period exists, the period filter becomes 1=0, so this input yields no
        // rows instead of failing.
        QFilter periodQFilter = getPeriodQFilter(getPrePeriodId());

        return new OrmInput("faf.recalc.prevperiod.input", model.getEntitynumber(), model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }


    private QFilter getOrgQFilter() {
        return new QFilter(model.getOrgNumber(), "in", param.getOrgIdSet());
    }


    private QFilter getPeriodQFilter(Long periodId) {
        if (periodId == null) {
            // An always-false condition, so a missing period id gives an empty result rather than
            // an unfiltered one.
            return QFilter.of("1=0");
        }
        return new QFilter(model.getPeriodNumber(), "=", periodId);
    }


    private Long getPrePeriodId() {
        if (prePeriodId == null) {
            prePeriodId = getOnePrePeriod(param.getPeriodId());
        }
        return prePeriodId;
    }


    /**
     * 查询比当前期间早的最近的普通期间 id
     */
    private Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        // Without calculated measures no previous period is needed, so the query is skipped and
        // the previous-period input stays empty.
        if (calcMeasures == null || calcMeasures.isEmpty()) {
            return null;
        }
        Object periodtypeID = model.getPeriodtypeID();
        // Example: current period id 105; periods 101–104 share the model's period type and are
        // not adjusting periods. They are sorted by number, descending, and only the first is
        // taken. The pick depends on number order, not on the highest id.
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
        execCalculate.setPeriodId(param.getPeriodId());
        //普通字段
        execCalculate.setOrdinaryMeasure(model.getOrdinaryMeasure());

        // Works on copies so that calc's match flags stay with this run's DataExecCalculate.
        List<CalcMeasure> calcMeasures = getCalcMeasureList();

        //处理维度
        Set<String> fields = calcMeasures.stream().map(CalcMeasure::getDimensionattrnb)
                .flatMap(s -> Arrays.stream(s.split(",")))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Map<String, Object> periodCalcMap = queryPeriodCalcMap(fields, param.getPeriodId());
        // If either period row is not found, its map is empty, and calc then compares null against
        // the other period's values.
        Map<String, Object> prePeriodCalcMap = queryPeriodCalcMap(fields, getPrePeriodId());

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


    //复制计算因子 各自维护含有取值参数等
    private List<CalcMeasure> getCalcMeasureList() {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        return calcMeasures
                .stream()
                .map(CalcMeasure::new)
                .collect(Collectors.toList());
    }

    //获取期间的作用维度
    private Map<String, Object> queryPeriodCalcMap(Set<String> fields, Long periodId) {
        String selectFields = String.join(",", fields);
        QFilter qFilter = new QFilter("id", "=", periodId);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap", "bd_period",
                selectFields, qFilter.toArray(), null, 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                // The query is limited to one row, so only the first matching period row feeds the
                // map, with one entry per requested field.
                Map<String, Object> map = new HashMap<>(fields.size());
                for (String field : fields) {
                    map.put(field, row.get(field));
                }

                return map;
            }

        }

        return Collections.emptyMap();
    }

    //计算因子有没有 作用维度 为空的
    private boolean haveBlankDimensionattrnb(List<CalcMeasure> calcMeasures) {
        // Stops at the first measure whose dimension list is null, empty or whitespace.
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }

        return false;
    }

    public DataSyncModel getModel() {
        return model;
    }

    public DataRecalculateParam getParam() {
        return param;
    }

}
