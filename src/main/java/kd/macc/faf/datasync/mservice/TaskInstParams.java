package kd.macc.faf.datasync.mservice;

import java.util.HashMap;

/**
 * 任务管理服务的请求参数，键即请求 JSON 的属性
 */
public class TaskInstParams extends HashMap<String, Object> {
}
