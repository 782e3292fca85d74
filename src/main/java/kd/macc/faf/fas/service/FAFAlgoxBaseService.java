package kd.macc.faf.fas.service;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IProcess;

/**
 * 指标的 AlgoX 计算：一个计算服务一个作业。<br/>
 * 每个聚合结果加一个常量关联列，关联（全关联、左关联）时与分组字段一起作为关联字段，
 * 这样没有分组字段的指标（一行合计）也能关联；结果使用前去掉该列。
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
        String[] grouper = Arrays.copyOf(process.grouper(), process.grouper().length + 1);
        grouper[grouper.length - 1] = LINK_FIELD;
        return grouper;
    }

    protected DataSetX addLinkRow(DataSetX dataSetX) {
        return dataSetX.addFields(new Field[] {new Field(LINK_FIELD, DataType.IntegerType)}, new Object[] {1});
    }

    public DataSetX removeLinkRow(DataSetX dataSetX) {
        return dataSetX.removeFields(LINK_FIELD);
    }

    protected boolean containDateField(RowMeta rowMeta) {
        return Arrays.stream(rowMeta.getDataTypes()).anyMatch(type -> type instanceof DateType || DataType.TimestampType.equals(type));
    }
}
