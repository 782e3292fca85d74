/*
 * Defines an index as either an aggregate over one entity or a formula over aggregate indices,
 * built through the aggregate and formula factories. Both share the index number, which names the
 * value columns together with a mode prefix, the group fields and the comparison links.
 * addComparison queries the non-adjustment periods and stores, for each comparison code, a map
 * from comparison period id to current period id. A formula passes every comparison it gets on to
 * its aggregates, but not the other way round. The aggregate variant turns its filters and links
 * into query inputs for the current and comparison periods.
 */
package kd.macc.faf.fas.index.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;

/**
 * 指标定义：聚合指标（实体、过滤、分组字段、聚合方式、度量）或公式指标（聚合指标的公式），
 * 以及比较方式（同比、环比）和比较期间到本期间的关联。
 */
public abstract class FAFIndex implements IComparison, Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String[] grouper;

    /**
     * Shared by all comparison codes: each link call overwrites it, so the period field from the
     * last call wins.
     */
    private String periodFieldName;

    /**
     * LinkedHashMap keeps the comparison codes in the order they were added, which sets the order
     * of the comparison columns in FAFComparisonMapFunction.
     */
    private final Map<String, Map<Long, Long>> linkMap = new LinkedHashMap<>();

    protected FAFIndex(String number, String[] grouper) {
        this.number = number;
        this.grouper = grouper;
    }

    /**
     * 聚合指标：按分组字段对实体（过滤后）的度量聚合，值列名为指标编码
     */
    public static FAFIndex aggregate(String number, String entity, String aggregate, String measure, String[] grouper,
            QFilter... filters) {
        return new Aggregate(number, entity, aggregate, measure, grouper, filters);
    }

    /**
     * 公式指标：公式以各聚合指标的编码为变量，分组字段同第一个聚合指标
     */
    public static FAFIndex formula(String number, String formula, FAFIndex... aggregates) {
        // Needs at least one aggregate, since the constructor reads aggregates[0], and each one
        // must come from aggregate(), because getAllAggregateProcess casts them to
        // IAggregateProcess.
        return new Formula(number, formula, aggregates);
    }

    /**
     * 增加比较方式：期间字段按基础资料期间（同一期间类型，非调整期）关联到比较期间
     */
    public void addComparison(String code, String periodFieldName) {
        FAFComparisonMetaEnum meta = FAFComparisonMetaEnum.getEnum(code);
        // NONE is rejected as well as unknown codes, since it names no comparison period.
        if (meta == null || meta.eq(FAFComparisonMetaEnum.NONE)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的比较方式: %s", "FAFIndex_0", "macc-faf-business"), code));
        }
        // Every call runs a fresh period query; adding the same code again replaces its link.
        link(code, periodFieldName, periodLink(meta));
    }

    /**
     * Protected so that Formula can override it to forward each link to its aggregates.
     */
    protected void link(String code, String periodFieldName, Map<Long, Long> link) {
        this.periodFieldName = periodFieldName;
        linkMap.put(code, link);
    }

    /**
     * 比较期间 id → 本期间 id：同比为上年同一期间号，环比为上一期间号（第一期为上年最后一期）
     */
    private static Map<Long, Long> periodLink(FAFComparisonMetaEnum meta) {
        // Adjustment periods are left out, so they are never linked in either direction.
        List<DynamicObject> periods = QueryServiceHelper.query("bd_period", "id, periodtype, periodyear, periodnumber",
                new QFilter[] {new QFilter("isadjustperiod", "=", Boolean.FALSE)});
        Map<String, Long> ids = new HashMap<>();
        Map<String, Integer> lastNumbers = new HashMap<>();
        for (DynamicObject period : periods) {
            // Periods are keyed by type, year and number, so type 1, year 5 and number 3 give the
            // key "1_5_3".
            String typeYear = period.getLong("periodtype") + "_" + period.getInt("periodyear");
            ids.put(typeYear + "_" + period.getInt("periodnumber"), period.getLong("id"));
            // Keeps the highest period number for each type and year, used as the period before
            // number 1.
            lastNumbers.merge(typeYear, period.getInt("periodnumber"), Math::max);
        }
        Map<Long, Long> link = new HashMap<>();
        for (DynamicObject period : periods) {
            long type = period.getLong("periodtype");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            // Year-on-year always goes back one year; period-on-period goes back a year only when
            // the number is 1 or less.
            if (meta.eq(FAFComparisonMetaEnum.YEAR_ON_YEAR) || number <= 1) {
                year--;
            }
            if (meta.eq(FAFComparisonMetaEnum.PERIOD_ON_PERIOD)) {
                // With periods 1 to 12 each year, period-on-period for year 5 number 6 looks up
                // number 5, and number 1 looks up year 4 number 12; when the previous year has no
                // periods, 0 is used.
                number = number > 1 ? number - 1 : lastNumbers.getOrDefault(type + "_" + year, 0);
            }
            Long offset = ids.get(type + "_" + year + "_" + number);
            // A current period with no earlier counterpart gets no entry, so it simply has no
            // comparison value.
            if (offset != null) {
                // Keyed by the earlier period, so FAFOffsetMapFunction can read a comparison row's
                // period and find the current period it belongs to.
                link.put(offset, period.getLong("id"));
            }
        }
        return link;
    }

    @Override
    public String[] grouper() {
        return grouper;
    }

    @Override
    public String getFieldName(String prefix) {
        // Prefix yoy_ and number rev give yoy_rev.
        return prefix + number;
    }

    @Override
    public boolean needComparison() {
        return !linkMap.isEmpty();
    }

    @Override
    public List<String> getComparisonMetaList() {
        // Returns a new list in insertion order, so changing it does not touch linkMap.
        return new ArrayList<>(linkMap.keySet());
    }

    @Override
    public String getPeriodFieldName() {
        return periodFieldName;
    }

    @Override
    public Map<String, Map<Long, Long>> getLinkMap() {
        return linkMap;
    }

    private static final class Aggregate extends FAFIndex implements IAggregateProcess {

        private static final long serialVersionUID = 1L;

        private final String entity;

        private final String aggregate;

        private final String measure;

        private final QFilter[] filters;

        Aggregate(String number, String entity, String aggregate, String measure, String[] grouper, QFilter[] filters) {
            super(number, grouper);
            this.entity = entity;
            this.aggregate = aggregate;
            this.measure = measure;
            this.filters = filters;
        }

        @Override
        public OrmInput getOrmInput() {
            // The current input uses only the index's own filters, with no period restriction
            // added.
            return input(filters);
        }

        @Override
        public OrmInput getOffsetOrmInput(String metaCode) {
            Map<Long, Long> link = getLinkMap().get(metaCode);
            if (link == null) {
                return null;
            }
            // The filters are copied before appending, so the stored array is untouched; with link
            // {101=113, 102=114} the added filter is period in (101, 102), and the period field
            // must already be set by link.
            QFilter[] offsetFilters = Arrays.copyOf(filters, filters.length + 1);
            offsetFilters[filters.length] = new QFilter(getPeriodFieldName(), "in", new ArrayList<>(link.keySet()));
            return input(offsetFilters);
        }

        /**
         * 查询 id（计数用）、分组字段及度量
         */
        private OrmInput input(QFilter[] inputFilters) {
            // LinkedHashSet drops duplicates while keeping order, so a grouper that already holds
            // id or the measure does not repeat it.
            Set<String> fields = new LinkedHashSet<>();
            fields.add("id");
            fields.addAll(Arrays.asList(grouper()));
            // A null measure is skipped, and then only id and the group fields are read.
            if (measure != null) {
                fields.add(measure);
            }
            return new OrmInput("pa.fas.index", entity, String.join(",", fields), inputFilters);
        }

        @Override
        public FAFDateProcess getDateProcess() {
            // Every group field is offered for date truncation; FAFDateTimeToDateMapFunction keeps
            // only those typed date or timestamp.
            return new FAFDateProcess(grouper());
        }

        @Override
        public String getAggregate() {
            return aggregate;
        }

        @Override
        public String getAggmeasure() {
            return measure;
        }
    }

    private static final class Formula extends FAFIndex implements IFormulaProcess {

        private static final long serialVersionUID = 1L;

        private final String formula;

        private final List<FAFIndex> aggregates;

        Formula(String number, String formula, FAFIndex[] aggregates) {
            // The formula's rows are grouped by the first aggregate's group fields.
            super(number, aggregates[0].grouper());
            this.formula = formula;
            // Arrays.asList wraps the caller's array as a fixed-size list backed by it.
            this.aggregates = Arrays.asList(aggregates);
        }

        /**
         * 各聚合指标按同样的比较期间计算
         */
        @Override
        protected void link(String code, String periodFieldName, Map<Long, Long> link) {
            super.link(code, periodFieldName, link);
            // The same link map object goes to every aggregate, so they all share one period
            // mapping and one period field.
            aggregates.forEach(aggregate -> aggregate.link(code, periodFieldName, link));
        }

        @Override
        public List<IAggregateProcess> getAllAggregateProcess() {
            List<IAggregateProcess> processes = new ArrayList<>();
            // Each element is cast, so a Formula passed as one of the aggregates would throw
            // ClassCastException here.
            aggregates.forEach(aggregate -> processes.add((IAggregateProcess) aggregate));
            return processes;
        }

        @Override
        public String getFormula() {
            return formula;
        }
    }
}
