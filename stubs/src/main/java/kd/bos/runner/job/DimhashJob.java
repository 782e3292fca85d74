// Stand-in for the host platform's scheduler: runs the dimhash mark upgrade of a model (modelId=...), as the
// sync does before fetching.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.system.DimhashMarkUpgrade;
import kd.macc.faf.system.ModelMarkEnum;
import kd.macc.faf.system.ModelMarks;

public class DimhashJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        Long modelId = Long.valueOf(args.get("modelId"));
        ModelMarks marks = new ModelMarks(modelId);
        System.out.println("first: " + marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade()));
        System.out.println("mark recorded: " + marks.exists(ModelMarkEnum.DIMHASHV1));
        System.out.println("second: " + marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade()));
        String table = "t_" + BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel").getString("tablenumber");
        Runner.print("detail dimhash", "select fid, fdimhash from " + table + "_d order by fid");
        Runner.print("summary dimhash", "select fid, fdimhash from " + table + " order by fid");
        Runner.print("marks", "select fmodel, fmark from t_pa_modelmark where fmodel = ?", modelId);
    }
}
