/*
 * Builds the full summary work for a model and its sync params into one AlgoX session, without
 * committing it.
 */
package kd.macc.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncParams;

/**
 * 需要汇总的结果集进行汇总
 *
 */
public class AlgoXSummaryExecutor {
	private final DataExecSummary dataExecSummary;

	public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
		dataExecSummary = new DataExecSummary(model, params);
	}

	/**
	 * Returns one session holding every batch, or null when there are no merge inputs.
	 */
	public JobSession exec() {
		// The session is created only on the first batch, so every batch shares it. When there are
		// no merge inputs the method returns null and the caller has nothing to commit.
		AlgoxSummaryExec exec = new AlgoxSummaryExec(dataExecSummary);
		JobSession jobSession = null;
		while (exec.hasNext()) {
			if (jobSession == null) {
				jobSession = generatorSession();
			}
			exec.exec(jobSession);
		}

		return jobSession;
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXSummaryExecutor", ResManager.loadKDString("财务分析基础服务-汇总", "AlgoXSummaryExecutor_0", "macc-faf-business"));
	}
}
