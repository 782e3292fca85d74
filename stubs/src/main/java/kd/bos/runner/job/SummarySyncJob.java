// Stand-in for the host platform's scheduler: sums a model's detail rows into its summary table, one period after
// another (modelId=, orgs=, periods=), through AlgoXSummaryExecutor, and prints the summary and detail rows.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.enums.TimeTypeEnum;

public class SummarySyncJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        DynamicObject model = model(args);
        for (Long period : Runner.ids(args.get("periods"))) {
            JobSession session = new AlgoXSummaryExecutor(model, params(args, period)).exec();
            if (session != null) {
                session.commit();
            }
        }
        print(model);
    }

    static DynamicObject model(Map<String, String> args) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get("modelId")), "pa_analysismodel");
    }

    static DataSyncParams params(Map<String, String> args, Long period) {
        DataSyncParams params = new DataSyncParams();
        params.setOrgIdSet(Runner.ids(args.get("orgs")));
        params.setPeriodIdSet(Set.of(period));
        params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        return params;
    }

    static void print(DynamicObject model) {
        DataSyncModel syncModel = new DataSyncModel(model);
        StringBuilder columns = new StringBuilder("fid");
        syncModel.getAllDimensionFields().forEach(field -> columns.append(", f").append(field));
        syncModel.getAllMeasures().forEach(field -> columns.append(", f").append(field));
        String order = " order by f" + syncModel.getPeriodNumber() + ", fid";
        Runner.print("summary rows", "select " + columns + ", fdimhash from t_" + syncModel.getEntitynumber() + order);
        Runner.print("detail rows", "select " + columns + ", foperationstatus, fsummaryid, fdimhash from t_" + syncModel.getEntitynumber_d() + order);
    }
}
