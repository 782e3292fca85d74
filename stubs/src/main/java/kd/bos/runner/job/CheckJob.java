// Stand-in for the host platform's data-check form: runs the data checks of a model for orgs and periods
// (modelId=, orgs=, periods=, [rules=]) as the user faf.user.id, and prints the reports and messages.
package kd.bos.runner.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.runner.Runner;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.macc.faf.bservice.ExecuteCache;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;

public class CheckJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setModelPkvalue(Long.valueOf(args.get("modelId")));
        params.setOrgList(new ArrayList<>(Runner.ids(args.get("orgs"))));
        params.setPeriodList(new ArrayList<>(Runner.ids(args.get("periods"))));
        params.setDataCheckRuleList(new ArrayList<>(Runner.ids(args.get("rules"))));
        params.setRunmode(DataCheckRunModeEnum.MANUAL.getCode());
        params.setBatchNo("CHECK-" + System.currentTimeMillis());
        params.setSendMessage(true);
        DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
        System.out.println("result: " + executor.execute().getMessage());
        System.out.println("progress: " + ExecuteCache.get(executor.getRequestId()));
        Runner.print("reports", "select r.fid, o.fnumber org, p.fnumber period, c.fnumber rule, r.fcheckresult, r.ftipstext, r.fchecklog"
            + " from t_faf_datacheckreport r join t_org_org o on o.fid = r.fcheckorg join t_bd_period p on p.fid = r.fcheckperiod"
            + " join t_faf_datacheckrule c on c.fid = r.fcheckrule order by o.fnumber, c.fnumber");
        Runner.print("condition results", "select fparentid report, fcheckcondition, fconditioncheckresult, fcheckconditiondesc"
            + " from t_faf_datacheckreport_resultentry order by fparentid, fseq");
        MessageCenterServiceHelper.getSentMessages().forEach(message -> System.out.println("message " + message));
    }
}
