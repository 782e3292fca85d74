/*
 * Validates a task registration before it is executed. The request id, the analysis model id and
 * the organisation-period pairs are checked in that order, and the first failure is returned with
 * its own message.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务单据请求（登记处理类）
 */
public class RegisterTaskManagementProcessor extends TaskManagementProcessor<RegisterTaskParam> {

    public RegisterTaskManagementProcessor() {
        super(TaskOptTypeEnum.REGISTER);
    }

    @Override
    ParamCheckResult checkParam(RegisterTaskParam registerTaskParam) {
        Long requestId = registerTaskParam.getRequestId();
        if (requestId == null || requestId <= 0L) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务请求id不合法。",
                    "RegisterTaskManagementProcessor_0", "macc-faf-business"));
        }
        String anaModelId = registerTaskParam.getAnaModelId();
        // The pattern accepts 1 to 19 digits without a leading zero, so "123" passes while "0123"
        // and "12a" fail.
        if (anaModelId == null || !anaModelId.matches("[1-9]\\d{0,18}")) {
            return ParamCheckResult.of(false, ResManager.loadKDString("分析模型id不合法。",
                    "RegisterTaskManagementProcessor_1", "macc-faf-business"));
        }
        if (CollectionUtils.isEmpty(registerTaskParam.getOrgPeriodIds())) {
            return ParamCheckResult.of(false, ResManager.loadKDString("组织期间不能为空。",
                    "RegisterTaskManagementProcessor_2", "macc-faf-business"));
        }
        // Each pair needs a positive org id and a positive period id. One null entry or one id of
        // 0 fails the whole request, and duplicate pairs are not checked.
        for (OrgPeriodCombBO orgPeriod : registerTaskParam.getOrgPeriodIds()) {
            if (orgPeriod == null || orgPeriod.getOrgId() == null || orgPeriod.getOrgId() <= 0L
                    || orgPeriod.getPeriodId() == null || orgPeriod.getPeriodId() <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("组织期间不合法。",
                        "RegisterTaskManagementProcessor_3", "macc-faf-business"));
            }
        }
        // A successful check carries an empty message.
        return ParamCheckResult.of(true, "");
    }
}
