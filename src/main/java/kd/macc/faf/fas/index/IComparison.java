package kd.macc.faf.fas.index;

import java.util.List;
import java.util.Map;

/**
 * 可比较（同比、环比）的指标
 */
public interface IComparison extends IProcess {

    boolean needComparison();

    /**
     * 比较方式编码，见 FAFComparisonMetaEnum
     */
    List<String> getComparisonMetaList();

    /**
     * The same period field is used for every comparison.
     */
    String getPeriodFieldName();

    /**
     * 比较方式编码 → 期间关联（比较期间 id → 本期间 id）
     */
    Map<String, Map<Long, Long>> getLinkMap();
}
