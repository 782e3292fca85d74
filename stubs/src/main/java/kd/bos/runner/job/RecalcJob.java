// Stand-in for the host platform's scheduler: after the steps of the increment-summary job, recalculates the
// calculated measures of one period (recalc=) through AlgoXRecalculateExec, commits and prints the rows again.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.macc.faf.datasync.exec.AlgoXRecalculateExec;
import kd.macc.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;

public class RecalcJob extends IncrementSummaryJob {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        super.run(args, words);
        DynamicObject model = SummarySyncJob.model(args);
        JobSession session = AlgoX.createSession("faf_recalc", "recalc");
        new AlgoXRecalculateExec(new DataExecRecalculate(model, new DataRecalculateParam(Long.valueOf(args.get("recalc")),
            Runner.ids(args.get("orgs"))))).exec(session);
        session.commit();
        System.out.println("== after recalculating period " + args.get("recalc"));
        SummarySyncJob.print(model);
    }
}
