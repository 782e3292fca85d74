/*
 * Wraps one task request parameter, fixed at construction, for the step before execution.
 */
package kd.macc.faf.management.bo.param;

import kd.macc.faf.management.bo.param.request.TaskParam;

/**
 * 执行前预处理的参数包装
 */
public class BeforeWrapperParam<P extends TaskParam> {
    private final P param;

    public BeforeWrapperParam(P param) {
        this.param = param;
    }

    public P getParam() {
        return param;
    }
}
