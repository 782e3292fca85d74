/*
 * Receives the outcome of one report run; DataCheckReportRunnable calls exactly one method, once,
 * on the thread running it.
 */
package kd.macc.faf.bservice.check;

/**
 * 数据校验报告执行结果回调：执行完成或失败时回调其一
 */
public interface ICheckReportCallBack {

    void onFinish(DataCheckReport report);

    void onFail(DataCheckReport report, String message);
}
