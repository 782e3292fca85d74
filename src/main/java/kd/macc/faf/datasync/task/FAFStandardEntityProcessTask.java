/*
 * Builds the AlgoX job that copies rows of an entity data source into the model's detail table.
 * The source is read through an ORM input, and accounting-dimension values are joined once per
 * flex field. For business vouchers, sub-entry flex values are joined as well. Rows are then
 * mapped to the detail layout, either row by row or per document. Multi-class dimensions and
 * relative fetching are resolved through left joins, helper columns are dropped, creation stamps
 * are added and the rows are written with an insert statement. The DTO is changed as well as read,
 * since select fields are appended to it first.
 */
package kd.macc.faf.datasync.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.func.DimGroupReduceFunction;
import kd.macc.faf.datasync.func.FAFGlassistReduceGroupFunction;
import kd.macc.faf.datasync.func.FAFMultiClassDataFunction;
import kd.macc.faf.datasync.func.FAFReplaceDataFunction;
import kd.macc.faf.datasync.func.FAFSimpleDataSyncFunction;
import kd.macc.faf.datasync.func.FAFSimpleReduceGroupFunction;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 实体数据源（凭证、业务凭证、临时表）的取数作业
 */
public final class FAFStandardEntityProcessTask {

    /**
     * 核算维度值（组合ID hg、核算类型 asstype、值 assval）
     */
    private static final String GL_ASSIST = "gl_assist_bd";

    /**
     * Each input key appends the source entity number, GL_ASSIST or subentry to this prefix.
     */
    private static final String ALGO_KEY = "faf.standard.entity.";

    private FAFStandardEntityProcessTask() {
    }

    /**
     * 取数据源行，带出核算维度及子分录弹性域值，映射为明细行，相对取数后写入明细表
     */
    public static JobSession createSession(DataSourceTypeEnum type, FAFDataSyncDTO dto, DataSyncSchema<?> schema) {
        JobSession session = AlgoX.createSession("faf_FAFStandardEntityProcessTask",
            ResManager.loadKDString("盈利能力分析数据同步", "FAFStandardEntityProcessTask_0", "macc-faf-business"));
        // This runs before the source input is built, so the fields needed by the schema's data
        // transfers are in the select list read below.
        dto.appendSelectFields(schema.getDataTransfers());
        RowMeta newRowMeta = dto.buildNewRowMeta();
        FAFDataSyncPOJO pojo = dto.buildPaDataSyncPOJO();
        // Without an entry number the header id is the row key. The same choice later decides
        // whether rows are mapped one by one or merged per document.
        String entry = StringUtils.isEmpty(pojo.getEntryNumber()) ? "id" : pojo.getEntryNumber();
        DataSetX dsx = session.fromInput(new OrmInput(ALGO_KEY + dto.getDataSourceNumber(), dto.getDataSourceNumber(),
            dto.getSelectFields(), dto.buildQFilter(false)));
        // 核算维度：按组合ID关联核算维度值，再按分录合并为一行
        for (String flexField : dto.getFlexFields()) {
            FAFJoinLinkInfo link = dto.buildGLAssistJoinLinkInfo(flexField, GL_ASSIST);
            // The assist columns get GL_ASSIST appended to their names, for example
            // asstypegl_assist_bd, so they do not clash with source field names.
            DataSetX assist = session.fromInput(new OrmInput(ALGO_KEY + GL_ASSIST, GL_ASSIST, "hg,asstype as asstype" + GL_ASSIST
                + ",assval as assval" + GL_ASSIST, dto.buildGlAssistFilter(GL_ASSIST, dto.getAssTypeSet())));
            DataSetX joined = join(dsx, assist, link);
            // The join can multiply the rows of one entry. Grouping by the entry key folds them
            // back into one, so each later flex field is joined onto one row per entry.
            dsx = joined.groupBy(new String[] {entry})
                .reduceGroup(new FAFGlassistReduceGroupFunction(joined.getRowMeta(), newRowMeta, pojo, flexField, GL_ASSIST));
        }
        // 业务凭证子分录弹性域：每个分录一行，值列为 dim_<弹性域>
        Set<String> subEntryFlexSet = dto.getSubEntryFlexSet();
        // Sub-entry flex fields are read only for business vouchers, and only when some are
        // configured.
        if (DataSourceTypeEnum.BIZVOUCHER == type && !subEntryFlexSet.isEmpty()) {
            FAFJoinLinkInfo link = dto.buildSubEntryJoinLinkInfo("dim");
            subEntryFlexSet.forEach(flex -> link.addLinkField(flex, DataType.StringType));
            // Sub-entry rows use buildQFilter(true) instead of the header filter of the main
            // input. They are grouped by entry id, and DimGroupReduceFunction turns each group
            // into one row of flex values.
            DataSetX subEntry = session.fromInput(new OrmInput(ALGO_KEY + "subentry", dto.getDataSourceNumber(),
                "entryentity.id as entryid,entryentity.subentryentity.flexfield as flexfield,entryentity.subentryentity.value as value",
                dto.buildQFilter(true))).groupBy(new String[] {"entryid"}).reduceGroup(new DimGroupReduceFunction(subEntryFlexSet));
            // The left join keeps entries that have no sub-entries.
            dsx = dsx.leftJoin(subEntry).on(entry, link.getRightField()).withFunc(new FAFJoinLinkFunction(dsx.getRowMeta(), link));
        }
        // 有分录时按单据分组，表头及分录度量只取一次
        if ("id".equals(entry)) {
            // With "id" as the key, each source row already stands for one document, so a plain
            // map is enough.
            dsx = dsx.map(new FAFSimpleDataSyncFunction(dsx.getRowMeta(), newRowMeta, pojo, dto.getFlexFields()));
        } else {
            dsx = dsx.groupBy(new String[] {"id"})
                .reduceGroup(new FAFSimpleReduceGroupFunction(dsx.getRowMeta(), newRowMeta, pojo, dto.getFlexFields()));
        }
        List<MultiClassDimensionInfo> infos = dto.getMultiClassDimensionInfoList();
        // Original-field multi-class dimensions are handled here on the mapped rows; the others
        // are resolved inside relate.
        if (infos.stream().anyMatch(MultiClassDimensionInfo::isIfOriginalField)) {
            dsx = dsx.map(new FAFMultiClassDataFunction(dsx.getRowMeta(), infos));
        }
        // Only targets ending in "$id" are relative fetching, and the text before " as " in the
        // mapped value names the property to read. Example: a value "number as x" reads the
        // property number of the lookup entity.
        for (Map.Entry<String, Map<String, String>> lookup : dto.getTransFormMap().entrySet()) {
            for (Map.Entry<String, String> target : lookup.getValue().entrySet()) {
                if (target.getKey().endsWith("$id")) {
                    dsx = relate(session, dto, dsx, lookup.getKey(), target.getKey(), target.getValue().split(" as ")[0].trim());
                }
            }
        }
        // Every "$id" column and every multi-class type alias is dropped, because they exist only
        // to feed the relative-fetching joins.
        String[] outFields = Arrays.stream(newRowMeta.getFieldNames()).filter(name -> !name.endsWith("$id")
            && infos.stream().noneMatch(info -> name.equals(info.getItemClassTypeAlias()))).toArray(String[]::new);
        dsx = dsx.select(outFields);
        // One timestamp serves both optional columns, so createstamp equals createtime in
        // milliseconds.
        Date now = new Date();
        if (dto.isHaveTime()) {
            dsx = dsx.addFields(new Field[] {new Field("createtime", DataType.TimestampType)}, new Object[] {now});
        }
        if (dto.isCreateStamp()) {
            dsx = dsx.addFields(new Field[] {new Field("createstamp", DataType.LongType)}, new Object[] {now.getTime()});
        }
        // getInsertSQL 按 SQL 文本写入来源表单，故加引号
        dsx.output(new XDbOutput("fias", dto.getInsertSQL(dsx.getRowMeta(), "'" + dto.getDataSourceNumber() + "'"), dsx.getRowMeta()));
        return session;
    }

    /**
     * 相对取数：按 "<维度>$id" 取来源资料的属性，再按该属性值取维度资料的ID（非资料维度取属性值），写入维度
     */
    private static DataSetX relate(JobSession session, FAFDataSyncDTO dto, DataSetX dsx, String entity, String idField, String prop) {
        // Joins the lookup entity on the source id in idField to fetch prop, whose type is taken
        // from the entity's ORM metadata.
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(entity);
        link.setLeftField(idField);
        link.setRightField("id");
        link.addLinkField(prop, ORM.create().createRowMeta(entity, prop).getField(0).getDataType());
        // The first non-original multi-class info that targets this "$id" field is used, and its
        // type field is fetched in the same join.
        MultiClassDimensionInfo info = dto.getMultiClassDimensionInfoList().stream()
            .filter(i -> !i.isIfOriginalField() && idField.equals(i.getTargetField())).findFirst().orElse(null);
        if (info != null) {
            link.addLinkField(info.getItemClassTypeField(), DataType.StringType);
        }
        dsx = join(dsx, session.fromInput(FAFAlgoX.createOrmInput(link)), link);
        if (info != null) {
            String typeField = link.getLinkFieldName(info.getItemClassTypeField());
            // The fetched type column is renamed to the info's alias before FAFReplaceDataFunction
            // runs. The output step drops that alias later.
            dsx = dsx.select(Arrays.stream(dsx.getRowMeta().getFieldNames())
                .map(name -> name.equals(typeField) ? name + " as " + info.getItemClassTypeAlias() : name).toArray(String[]::new));
        }
        String source = link.getLinkFieldName(prop);
        // Stripping the three characters "$id" gives the dimension, so "customer$id" gives
        // "customer". If that dimension has an entity, a second join matches prop against the same
        // property of that entity to get the member id; otherwise the property value itself is
        // used.
        String dimensionEntity = dto.getDimensionEntityName(idField.substring(0, idField.length() - 3));
        if (dimensionEntity != null) {
            FAFJoinLinkInfo member = new FAFJoinLinkInfo();
            member.setEntityName(dimensionEntity);
            member.setLeftField(source);
            member.setRightField(prop);
            member.addLinkField("id", DataType.LongType);
            dsx = join(dsx, session.fromInput(FAFAlgoX.createOrmInput(member)), member);
            source = member.getLinkFieldName("id");
        }
        // source names the column that holds the final value, either the member id or the fetched
        // property.
        return dsx.map(new FAFReplaceDataFunction(source, idField, dsx.getRowMeta(), info));
    }

    /**
     * This is a left join, so every left row is kept whether or not a match is found.
     */
    private static DataSetX join(DataSetX left, DataSetX right, FAFJoinLinkInfo link) {
        return left.leftJoin(right).on(link.getLeftField(), link.getRightField())
            .withFunc(new FAFJoinLinkFunction(left.getRowMeta(), link));
    }
}
