/*
 * Marks recalculated summary rows in the _dbflag column through the base class mark hook: a
 * changed row gets 2 and an unchanged row gets 0.
 */
package kd.macc.faf.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;

/**
 * 已有汇总行的重算：同 CalcAndComplementCoGroupFunction，标记在 _dbflag 列：计算度量有变的本期行 2（更新），
 * 补齐行 1（新增），其余 0
 */
public class RecalcAndComplementCoGroupFunction extends CalcAndComplementCoGroupFunction {

    private static final long serialVersionUID = 1L;

    public RecalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        // The flag column name is handed to the base class, which resolves flagIndex from it.
        super(rowMeta, calculate, "_dbflag");
    }

    @Override
    protected void mark(RowX row, boolean changed) {
        row.set(flagIndex, changed ? 2 : 0);
    }
}
