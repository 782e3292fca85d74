// Stand-in for the host platform's scheduler: sums the periods (periods=), lets more detail rows arrive (seed
// file more=), then runs AlgoXIncrementSummaryExecutor.asyncCommit for one period (period=) under a lock, waits
// for the lock to be released and prints the summary and detail rows.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.runner.Runner;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;

public class IncrementSummaryJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) throws Exception {
        DynamicObject model = SummarySyncJob.model(args);
        for (Long period : Runner.ids(args.get("periods"))) {
            JobSession session = new AlgoXSummaryExecutor(model, SummarySyncJob.params(args, period)).exec();
            if (session != null) {
                session.commit();
            }
        }
        Runner.seed(args.get("more"));
        String key = "faf_summary_" + model.getPkValue();
        DLock lock = DLock.create(key);
        lock.tryLock(0);
        new AlgoXIncrementSummaryExecutor(model, SummarySyncJob.params(args, Long.valueOf(args.get("period")))).asyncCommit(lock);
        try (DLock released = DLock.create(key)) {
            System.out.println("lock released: " + released.tryLock(60000));
        }
        SummarySyncJob.print(model);
    }
}
