/*
 * Holds the two input groups of one summarization, detail inputs and existing summary inputs.
 * Callers set and read each array directly; the setters do no checks.
 */
package kd.macc.faf.datasync.exec.input.sum;

import kd.bos.algo.Input;

/**
 * 一次汇总的输入：明细数据及已有汇总数据（未设置时为 null）
 */
public class MergeInput {

    private Input[] detailInput;

    private Input[] sumInput;

    public Input[] getDetailInput() {
        return detailInput;
    }

    public void setDetailInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public Input[] getSumInput() {
        return sumInput;
    }

    public void setSumInput(Input[] sumInput) {
        this.sumInput = sumInput;
    }
}
