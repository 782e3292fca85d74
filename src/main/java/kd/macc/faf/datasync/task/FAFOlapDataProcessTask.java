/*
 * Builds and runs extraction from a multidimensional cube into the model's detail table.
 * validateDimMembersAndGetSQlBuilder checks that members exist and returns the whole query split
 * by org member. getEntityNumberTransIdMap loads the code-to-id map, and execute defines one job
 * for one query, which the caller then submits. execute pivots measure-member combinations into
 * columns, converts dimension codes to ids, stamps the creation time and inserts the rows.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 多维数据取数作业：每次查询一个 AlgoX 作业，度量成员组合行转列、成员编码转为模型维度 ID 后写入明细表
 */
public final class FAFOlapDataProcessTask {

    private static final Log logger = LogFactory.getLog(FAFOlapDataProcessTask.class);

    /**
     * 每次查询的组织成员数：取数最多选 100 个组织，其每个取数单元只有一次查询
     */
    private static final int ORG_SPLIT_SIZE = 100;

    /**
     * The class has no instance state; everything passes through parameters, so one shared
     * instance is enough.
     */
    private static final FAFOlapDataProcessTask INSTANCE = new FAFOlapDataProcessTask();

    private FAFOlapDataProcessTask() {
    }

    public static FAFOlapDataProcessTask getInstance() {
        return INSTANCE;
    }

    /**
     * 整个取数的查询（对应的维度及度量成员组合涉及的维度，buildExtractingValues 的成员过滤），按组织成员拆分为多次；
     * 没有要取的组织、期间成员时抛出异常
     */
    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO dto) {
        // This check comes first, so a scheme whose selected orgs and periods have no cube members
        // fails with a readable message before any query is built.
        if (!dto.hasExtractingValues()) {
            throw new KDBizException(ResManager.loadKDString("取数方案（%1$s）所选组织、期间在多维模型（%2$s）中没有成员。",
                    "FAFOlapDataProcessTask_0", "macc-faf-business", dto.getSchemeName(), dto.getCube()));
        }
        // LinkedHashSet keeps the model dimensions first, then adds measure-combination dimensions
        // not yet present, so each dimension is queried once. Example: dimensions [Entity, Period]
        // and a combination over {Period, Account} give [Entity, Period, Account].
        Set<String> dimensions = new LinkedHashSet<>();
        dto.getDimensions().forEach(dimension -> dimensions.add(dimension.getSourceNumber()));
        dto.getMeasureMap().keySet().forEach(combination -> dimensions.addAll(combination.keySet()));
        // A single query covers the whole extraction and is restricted by the members in
        // dto.getMembers().
        OlapSQLBuilder whole = new OlapSQLBuilder(dto.getCube(), new ArrayList<>(dimensions), dto.getMembers());
        // The query is split on the org dimension's source code.
        return new OlapMultipleSplitSQLBuilder(whole, dto.getOrgDimension().getSourceNumber(), ORG_SPLIT_SIZE);
    }

    /**
     * 模型维度编码 -> 成员编码 -> ID：有来源实体的维度（维度分组内），有成员过滤的只取这些成员
     */
    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO dto, OlapMultipleSplitSQLBuilder builder) {
        Map<String, Map<String, Long>> transIdMap = new HashMap<>();
        for (BcmSyncDimension dimension : dto.getDimensions()) {
            // Dimensions without a source entity get no map entry, so MemberIdMapFunction keeps
            // their codes as strings.
            if (StringUtils.isEmpty(dimension.getSourceEntityname())) {
                continue;
            }
            // At most two filters apply: the dimension's own filter, and a number-in filter when
            // the extraction restricts this dimension's members. With neither, every record of the
            // entity is read.
            List<QFilter> filters = new ArrayList<>(2);
            if (dimension.getQFilter() != null) {
                filters.add(dimension.getQFilter());
            }
            if (dto.getMembers().containsKey(dimension.getSourceNumber())) {
                filters.add(new QFilter("number", "in", dto.getMembers().get(dimension.getSourceNumber())));
            }
            Map<String, Long> ids = new HashMap<>();
            for (DynamicObject member : QueryServiceHelper.query(dimension.getSourceEntityname(), "id,number", filters.toArray(new QFilter[0]))) {
                // If two records share a number, the one read later overwrites the earlier one.
                ids.put(member.getString("number"), member.getLong("id"));
            }
            // The map is keyed by the model dimension number, while members are looked up by
            // source number; MemberIdMapFunction reads the map by model number.
            transIdMap.put(dimension.getNumber(), ids);
        }
        return transIdMap;
    }

    /**
     * 一次查询的作业，由调用方提交
     */
    public JobSession execute(OlapDataExtractingDTO dto, long modelId, OlapSQLBuilder sqlBuilder, Map<String, Map<String, Long>> transIdMap) {
        logger.info("[faf] olap exec : {}", sqlBuilder);
        JobSession session = AlgoX.createSession("faf_FAFOlapDataProcessTask",
                ResManager.loadKDString("盈利能力分析数据同步", "AlgoXExecutor_0", "macc-faf-business"));
        // The SQL builder itself serves as the job's input.
        DataSetX cells = session.fromInput(sqlBuilder);
        // These are the source codes of the model dimensions, in dto order. They are both the
        // group keys and the column order that the member-id step pairs with dto.getDimensions().
        String[] dimensions = dto.getDimensions().stream().map(DataSyncDimension::getSourceNumber).toArray(String[]::new);
        // Rows with the same dimension members are merged into one, and the measure map turns
        // measure-member combinations into columns.
        DataSetX pivot = cells.groupBy(dimensions).reduceGroup(new BcmRowToColGroupReduceFunction(cells.getRowMeta(), dimensions, dto.getMeasureMap()));
        DataSetX rows = pivot.map(new MemberIdMapFunction(pivot.getRowMeta(), dto.getDimensions(), transIdMap));
        // One timestamp serves the whole job, so every row of this session carries the same
        // createtime and a createstamp equal to its milliseconds.
        Date date = new Date();
        DataSetX out = rows.addFields(new Field[]{new Field("createtime", DataType.TimestampType), new Field("createstamp", DataType.LongType)},
                new Object[]{date, date.getTime()});
        // The insert statement is built from the final row structure, so its column list matches
        // what the output writes.
        String sql = BusinessDynamicObjectFactory.createDataSyncModel(modelId).buildInsertDetailTableSQL(out.getRowMeta(), dto.getSourceFormId());
        out.output(new XDbOutput("fias", sql, out.getRowMeta()));
        return session;
    }

    /**
     * 加上新 ID 列，多维维度列改为模型维度列，有来源实体的成员编码转为 ID（找不到的为 null）
     */
    private static final class MemberIdMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        /**
         * Holds one entry per model dimension, in column order. An entry is null where the
         * dimension has no id map, so its value passes through unchanged.
         */
        private final List<Map<String, Long>> ids = new ArrayList<>();

        private final RowMeta resultRowMeta;

        /**
         * The output layout is a new id column, then every source column shifted right by one. The
         * first dimensions.size() columns are renamed to model dimension numbers. Each is typed
         * with the dimension's data type when an id map exists, and as a string otherwise. The
         * remaining columns are copied unchanged.
         */
        private MemberIdMapFunction(RowMeta rowMeta, List<BcmSyncDimension> dimensions, Map<String, Map<String, Long>> transIdMap) {
            setSourceRowMeta(rowMeta);
            Field[] fields = new Field[rowMeta.getFieldCount() + 1];
            fields[0] = new Field("id", DataType.LongType);
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                fields[i + 1] = rowMeta.getField(i).copy();
                if (i < dimensions.size()) {
                    String number = dimensions.get(i).getNumber();
                    ids.add(transIdMap.get(number));
                    fields[i + 1] = new Field(number, transIdMap.containsKey(number) ? dimensions.get(i).getDataType() : DataType.StringType);
                }
            }
            resultRowMeta = new RowMeta(fields);
        }

        @Override
        public RowX map(RowX row) {
            Object[] values = new Object[row.size() + 1];
            // Each output row gets a fresh global id.
            values[0] = DB.genGlobalLongId();
            for (int i = 0; i < row.size(); i++) {
                // Example: with the map {"C01" -> 1001} for the first dimension, the value "C01"
                // becomes 1001 and an unknown "C99" becomes null. Columns past ids.size() are
                // copied as they are.
                values[i + 1] = i < ids.size() && ids.get(i) != null ? ids.get(i).get(row.getString(i)) : row.get(i);
            }
            return new RowX(values);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMeta;
        }
    }
}
