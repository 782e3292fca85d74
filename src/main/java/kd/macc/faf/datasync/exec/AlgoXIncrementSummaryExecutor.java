/*
 * Builds incremental summary work into a single AlgoX session and commits it asynchronously while
 * the caller holds a distributed lock. asyncCommit takes on releasing that lock. It unlocks when
 * there is nothing to summarise, when the job finishes or fails, and when building or submitting
 * throws. A null lock is allowed on every one of those paths.
 */
package kd.macc.faf.datasync.exec;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncParams;

/**
 * 增量的数据汇总
 */
public class AlgoXIncrementSummaryExecutor {
	protected static final Log logger = LogFactory.getLog(AlgoXIncrementSummaryExecutor.class);
	private final DataExecSummary dataExecSummary;


	public AlgoXIncrementSummaryExecutor(DynamicObject model, DataSyncParams params) {
		dataExecSummary = new DataExecSummary(model, params);
	}

	/**
	 * Returns one session holding every batch, or null when there are no merge inputs.
	 */
	public JobSession exec() {
		// The session is created lazily on the first batch, so all batches share one session. If
		// the runner has no work at the start, no session is created.
		AlgoxIncrementSummaryExec exec = new AlgoxIncrementSummaryExec(dataExecSummary);
		JobSession jobSession = null;
		while (exec.hasNext()) {
			if (jobSession == null) {
				jobSession = generatorSession();
			}
			exec.exec(jobSession);
		}
		return jobSession;
	}

	public void asyncCommit(final DLock dLock) {
		try {
			JobSession session = exec();
			// 没有需要汇总的数据时直接释放锁
			if (session == null) {
				if (dLock != null) {
					dLock.unlock();
				}
				return;
			}
			// On this path the lock stays held after the method returns. Only the callbacks below
			// release it, after at most a one-day wait.
			session.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {

				@Override
				public void onFinished() {
					if (dLock != null) {
						dLock.unlock();
					}
				}

				@Override
				public void onFailed(Exception e) {
					logger.error(e);
					if (dLock != null) {
						dLock.unlock();
					}
				}
			});
		} catch (Exception ex) {
			// Any exception while building or submitting also releases the lock, so a failure
			// before asyncCommit cannot leave it held.
			logger.error(ex);
			if (dLock != null) {
				dLock.unlock();
			}
		}
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXIncrementSummaryExecutor", "faf_AlgoXIncrementSummaryExecutor");
	}

}
