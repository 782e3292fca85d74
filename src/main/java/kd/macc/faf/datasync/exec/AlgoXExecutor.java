/*
 * Turns a sync scheme entity into AlgoX job sessions but does not commit them. The constructor
 * copies the org, period, time type and date range from the extracting DTO into one shared params
 * object. exec lets buildExec pick an executor for the scheme's data source type and runs it one
 * session per step. When no such executor applies, a generic executor builds the sessions instead.
 * The caller then checks isCommit and takes getSessions or getSession to submit the work.
 */
package kd.macc.faf.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchemaExec;
import kd.macc.faf.datasync.exec.impl.GenericSchemaExec;
import kd.macc.faf.datasync.exec.impl.GlBalanceSchemaExec;
import kd.macc.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchemaExec;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 根据方案实体数据对多种数据来源进行取数,
 * 生成AlgoX任务会话并收集起来，由调用方提交
 */
public class AlgoXExecutor {
	private final static Log logger = LogFactory.getLog(AlgoXExecutor.class);
	private final DataSyncModel syncModel;
	private final DataSyncParams params;
	private final List<JobSession> sessions;
	/**
	 * Set to true once any session is kept. exec never resets it, so repeated exec calls keep
	 * adding sessions and leave the flag set.
	 */
	private boolean commit = false;

	public AlgoXExecutor(final DynamicObject model, DataExtractingDTO dto) {
		syncModel = new DataSyncModel(model);
		params = new DataSyncParams();
		// 组织ID集合
		params.setOrgIdSet(dto.getOrgIdSet());
		// 期间ID集合
		params.setPeriodIdSet(dto.getPeriodIdSet());
		// 时间方式
		params.setTimeType(dto.getTimeType());
		params.setStartDate(dto.getStartDate());
		params.setEndDate(dto.getEndDate());

		// The whole DTO also goes into the params' extension map under this key, next to the
		// fields copied out of it above.
		params.getExts().put("DataExtractingDTO", dto);
		sessions = new ArrayList<>();
	}

	/**
	 * 生成session并构建任务，此处不进行提交
	 *
	 * @param schemaDynamic 方案实体
	 */
	public void exec(DynamicObject schemaDynamic) {

		// A null result means no executor matched the data source type, so the generic path below
		// builds the sessions.
		Exec<JobSession, DataSetX> exec = buildExec(schemaDynamic);
		if (exec != null) {
			while (exec.hasNext()) {
				// Each step gets a fresh session. If the step returns no dataset, that session is
				// simply dropped and never submitted.
				JobSession jobSession = generatorSession();
				DataSetX dataSetX = exec.exec(jobSession);
				if (dataSetX != null) {
					// 记录有输出的会话，由调用方统一提交
					sessions.add(jobSession);
					commit = true;
				}
			}
		} else {
			GenericSchemaExec genericSchemaExec = new GenericSchemaExec(syncModel, params);
			List<JobSession> jobSessions = genericSchemaExec.exec(schemaDynamic);
			// A null or empty list adds nothing and leaves commit unchanged.
			if (jobSessions != null && !jobSessions.isEmpty()) {
				sessions.addAll(jobSessions);
				commit = true;
			}
		}
	}

	private Exec<JobSession, DataSetX> buildExec(DynamicObject schemaDynamic) {
		// 数据源标记
		DynamicObject datasource = schemaDynamic.getDynamicObject("datasource");
		String datasourceType = datasource.getString("datasource_type");
		DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(datasourceType);

		// BCM matches only when synctype is true, and GLBALANCE only when the schema is non-null
		// and validExecute passes. Every other case falls through to null, which sends exec to the
		// generic executor. If getEnum returns null, the switch throws NullPointerException.
		switch (dataSourceTypeEnum) {
			case BCM:
				boolean synctype = datasource.getBoolean("synctype");
				if (synctype) {// 同步
					return new BcmSyncSchemaExec((BcmSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(schemaDynamic), params);
				}
				break;
			case INV_PERIODBALANCE:
				return new InvSyncSchemaExec((InvSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(schemaDynamic), params);
			case GLBALANCE:
				GlBalanceSyncSchema syncSchema = (GlBalanceSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(schemaDynamic);
				if (syncSchema != null && syncSchema.validExecute()) {
					return new GlBalanceSchemaExec(syncSchema, params);
				}
				break;
			default:
				break;
		}
		return null;
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXExecutor", ResManager.loadKDString("盈利能力分析数据同步", "AlgoXExecutor_0",
				"macc-faf-business"));
	}

	public boolean isCommit() {
		return commit;
	}

	public List<JobSession> getSessions() {
		return sessions;
	}

	/**
	 * There must be exactly one session. Zero or several both throw KDBizException, so callers
	 * that expect several sessions should use getSessions.
	 */
	public JobSession getSession() {
		if (sessions.size() == 1) {
			return sessions.get(0);
		}

		throw new KDBizException("job session build erro.");
	}
}
