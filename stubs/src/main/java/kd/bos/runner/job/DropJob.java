// Stand-in for the host platform's scheduler: runs the drop-table task of a model (modelId=...).
package kd.bos.runner.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.runner.Runner;
import kd.macc.faf.system.AnalysisModelDroptableTask;

public class DropJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        Long modelId = Long.valueOf(args.get("modelId"));
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", modelId);
        new AnalysisModelDroptableTask().execute(RequestContext.get(), params);
        Runner.print("model", "select fid, fnumber, ftablenumber, ftablename from t_pa_analysismodel where fid = ?", modelId);
        Runner.print("period locks", "select * from t_pa_accperiodlock where fanalysismodelid = ?", modelId);
        Runner.print("model tables", "select table_name from information_schema.tables where lower(table_name) like 't_faf%'");
    }
}
