/*
 * Prepares aggregates for AlgoX joins in index calculation: subclasses implement calculate for one
 * comparison and build their datasets in the one job session made with the service. addLinkRow and
 * getGrouper are used together before a join, and removeLinkRow must run on the joined result
 * before it is used.
 */
package kd.macc.faf.fas.service;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IProcess;

/**
 * 指标的 AlgoX 计算：一个计算服务一个作业。<br/>
 * 每个聚合结果加一行关联行（关联列为 1，其余为空，其他行关联列为 0），关联（全关联、左关联）的两边都不为空，
 * 没有数据的聚合也能关联而保留另一边的各组；关联列与分组字段一起作为关联字段。结果使用前去掉关联行及关联列。
 */
public abstract class FAFAlgoxBaseService {

    private static final String LINK_FIELD = "fas_link";

    protected final JobSession session = AlgoX.createSession("pa_fas_index_calculate", "fas index");

    public abstract DataSetX calculate(IComparison comparison);

    public JobSession getSession() {
        return session;
    }

    /**
     * 关联字段：分组字段加关联列
     */
    protected String[] getGrouper(IProcess process) {
        // For grouper {org, period} the copy is {org, period, null}, and the last slot then
        // becomes the link column.
        String[] grouper = Arrays.copyOf(process.grouper(), process.grouper().length + 1);
        grouper[grouper.length - 1] = LINK_FIELD;
        return grouper;
    }

    protected DataSetX addLinkRow(DataSetX dataSetX) {
        DataSetX result = dataSetX.addFields(new Field[] {new Field(LINK_FIELD, DataType.IntegerType)}, new Object[] {0});
        Object[] linkRow = new Object[result.getRowMeta().getFieldCount()];
        // Every other slot stays null and the 1 lands on the column just added, e.g. fields org,
        // amount, fas_link give the row null, null, 1.
        linkRow[linkRow.length - 1] = 1;
        return result.union(session.fromInput(new CollectionInput(result.getRowMeta(), Collections.singletonList(linkRow))));
    }

    public DataSetX removeLinkRow(DataSetX dataSetX) {
        return dataSetX.filter(LINK_FIELD + " = 0").removeFields(LINK_FIELD);
    }

    protected boolean containDateField(RowMeta rowMeta) {
        return Arrays.stream(rowMeta.getDataTypes()).anyMatch(type -> type instanceof DateType || DataType.TimestampType.equals(type));
    }
}
