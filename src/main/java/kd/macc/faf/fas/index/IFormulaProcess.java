/*
 * A formula index exposes its aggregate inputs and the formula text that is evaluated over their
 * values.
 */
package kd.macc.faf.fas.index;

import java.util.List;

/**
 * 公式指标：以各聚合指标的编码为变量的公式
 */
public interface IFormulaProcess extends IProcess {

    List<IAggregateProcess> getAllAggregateProcess();

    String getFormula();
}
