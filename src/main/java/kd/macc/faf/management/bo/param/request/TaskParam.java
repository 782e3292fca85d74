/*
 * Base of all task request parameters, carrying the shared request id and printing itself as JSON.
 */
package kd.macc.faf.management.bo.param.request;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 取数任务请求参数（由 TaskParamFactory 从 JSON 读出）
 */
public abstract class TaskParam implements Serializable {

    /**
     * 取数请求id，一次请求登记的各组织期间任务共用
     */
    private Long requestId;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        // Renders the parameter as JSON through SerializationUtils instead of the default object
        // text.
        return SerializationUtils.toJsonString(this);
    }
}
