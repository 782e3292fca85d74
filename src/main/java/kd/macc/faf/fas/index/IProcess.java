package kd.macc.faf.fas.index;

/**
 * 指标计算过程
 */
public interface IProcess {

    /**
     * 分组字段
     */
    String[] grouper();

    /**
     * 指标值列名：前缀加指标编码
     */
    String getFieldName(String prefix);
}
