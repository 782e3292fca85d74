// Stand-in for the host platform's data query form's "mark passed" action: marks the chosen rows (ids=id,...)
// of a model's detail table, or of its summary table with type=summary (the rows data checks read), as passed
// for a data-check condition (condition=...).
package kd.bos.runner.job;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.dataquery.func.DataDetailMarkPassMapFunction;

public class MarkPassJob implements Runner.Job {
    @Override
    public void run(Map<String, String> args, List<String> words) {
        ModelDynamicVO model = new ModelDynamicVO(Long.valueOf(args.get("modelId")));
        String entity = "summary".equals(args.get("type")) ? model.getEntityname() : model.getEntityname_D();
        mark(entity, Long.valueOf(args.get("condition")), Arrays.stream(args.get("ids").split(",")).map(Long::valueOf).toArray());
        Runner.print("rows", "select fid, f_markpass_tag from t_" + entity + " order by fid");
    }

    public static void mark(String entity, Long conditionId, Object[] ids) {
        JobSession session = AlgoX.createSession("faf_markpass", "mark detail rows passed");
        DataSetX rows = session.fromInput(new OrmInput("faf.markpass", entity, "id,_markpass_tag",
            new QFilter[] {new QFilter("id", "in", ids)}));
        DataSetX marked = rows.map(new DataDetailMarkPassMapFunction(rows.getRowMeta(), conditionId)).select("_markpass_tag", "id");
        marked.output(new XDbOutput("fias", "update t_" + entity + " set f_markpass_tag = ? where fid = ?", marked.getRowMeta()));
        session.commit();
    }
}
