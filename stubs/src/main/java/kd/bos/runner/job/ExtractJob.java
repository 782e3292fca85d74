// Stand-in for the host platform's data-fetch form: extracts one sync schema of a model for orgs and periods
// (modelId=, schemaId=, orgs=, periods=) through AlgoXExecutor, commits its sessions and prints the detail rows.
package kd.bos.runner.job;

import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;

public class ExtractJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get("modelId")), "pa_analysismodel");
        DataSyncModel syncModel = new DataSyncModel(model);
        DataExtractingDTO dto = new DataExtractingDTO(Runner.ids(args.get("orgs")), TimeTypeEnum.PERIOD.getCode(), null, null,
            syncModel.getPeriodField().getString("dimensionsource_id"), Runner.ids(args.get("periods")), syncModel.getOrgNumber(),
            syncModel.getPeriodNumber());
        AlgoXExecutor executor = new AlgoXExecutor(model, dto);
        executor.exec(BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get("schemaId")), "pa_syncdataschema"));
        for (JobSession session : executor.getSessions()) {
            session.commit();
        }
        System.out.println("sessions: " + executor.getSessions().size());
        StringBuilder columns = new StringBuilder("fid");
        syncModel.getAllDimensionFields().forEach(field -> columns.append(", f").append(field));
        syncModel.getAllMeasures().forEach(field -> columns.append(", f").append(field));
        Runner.print("detail rows", "select " + columns + ", fsourcebillid, fsourceformid, fcollectstatus, fcreatestamp from t_"
            + syncModel.getEntitynumber_d() + " order by fid");
    }
}
