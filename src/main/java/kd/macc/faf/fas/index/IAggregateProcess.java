/*
 * Supplies what an aggregate index needs: query inputs for the current and comparison periods, the
 * date fields to truncate, the aggregation mode and the measure field.
 */
package kd.macc.faf.fas.index;

import kd.bos.algo.input.OrmInput;
import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * 聚合指标：对输入分组后聚合度量
 */
public interface IAggregateProcess extends IProcess {

    OrmInput getOrmInput();

    /**
     * 比较期间的输入，无该比较方式时为 null
     */
    OrmInput getOffsetOrmInput(String metaCode);

    FAFDateProcess getDateProcess();

    /**
     * 聚合方式，见 FAFIndexAggregateEnum
     */
    String getAggregate();

    String getAggmeasure();
}
