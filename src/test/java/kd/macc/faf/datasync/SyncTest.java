/*
 * Runs the data fetch end to end against seeded tables. It seeds orgs, periods, a source entity
 * with entry rows, a data source and two sync schemas, then drives SyncDataExecutor and checks
 * four things: the model's detail and summary tables, the task instances, the refusals from valid,
 * and lock release. Past its first answer sync runs in the thread pools, so the helper polls the
 * shared FAF cache under the request's key until a final status appears. All tests share the data
 * seeded once in seed. Both fetch tests expect the same rows, which holds only if a fetch replaces
 * its scope rather than adding to it.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.testdata.Seed;

/** The fetch of model 9001 (org, period, amount) from a temporary table, for orgs 9101, 9102 and period 9201. */
class SyncTest {

    @BeforeAll
    static void seed() {
        Seed.model(9001, true);
        Seed.model(9003, true);
        // Schema 9501 maps dimensions 11 and 12 to org and period and maps measure 21 to
        // salesentry.amount. Schema 9503 maps the same measure to salesentry.nosuchfield. The
        // model rows seeded last give the fetch something to replace: (9101, 9201) lies inside the
        // fetched scope and (9101, 9299) lies outside it.
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('tmp_salesdata', 'tmp_salesdata')",
            "merge into t_org_org (fid, fnumber) key (fid) values (9101, 'O9101'), (9102, 'O9102')",
            "insert into t_bd_period (fid, fperiodyear, fperiodnumber, fperiodtype) values (9201, 2024, 1, 9), (9202, 2024, 2, 9)",
            "insert into t_tmp_salesdata (fid, forg, fperiod) values (9301, 9101, 9201), (9302, 9102, 9201)",
            "insert into t_tmp_salesdata_salesentry (fid, fparentid, famount) values (93011, 9301, 10), (93012, 9301, 20), (93021, 9302, 5)",
            "insert into t_pa_datasourceconfig (fid, fdatasource_type, fentity_number) values (9401, '1', 'tmp_salesdata')",
            "insert into t_pa_syncdataschema (fid, fname, fanalysismodel, fdatasource, fenable) values (9501, 'S1', 9001, 9401, '1'),"
                + " (9503, 'S3', 9003, 9401, '1')",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fdimension, fdimensionfield) values (95011, 9501, 11, 'org'),"
                + " (95012, 9501, 12, 'period'), (95031, 9503, 11, 'org'), (95032, 9503, 12, 'period')",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fmeasure, fselecttype, fmeasurefield) values"
                + " (95013, 9501, 21, '1', 'salesentry.amount'), (95033, 9503, 21, '1', 'salesentry.nosuchfield')",
            "insert into t_faf_m9001_d (fid, forg, fperiod, famount) values (1, 9101, 9201, 999), (2, 9101, 9299, 7)",
            "insert into t_faf_m9001 (fid, forg, fperiod, famount) values (3, 9101, 9201, 999)");
    }

    private static DataExtractingDTO dto(Set<Long> orgs, String periodDim) {
        // Registers a task and fetches period 9201 only.
        return dto(orgs, periodDim, true, Set.of(9201L));
    }

    private static DataExtractingDTO dto(Set<Long> orgs, String periodDim, boolean register, Set<Long> periods) {
        // The last argument names the period dimension; valid answers fail_06 when it is month
        // instead of period.
        DataExtractingDTO dto = new DataExtractingDTO(orgs, TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", periods, "org", periodDim);
        dto.setRegisterTask(register);
        dto.setTaskExecType("MANUAL");
        return dto;
    }

    private static String sync(long modelId, boolean register, Set<Long> periods) throws InterruptedException {
        // Both fetching tests cover orgs 9101 and 9102 together.
        SyncDataExecutor executor = new SyncDataExecutor(modelId, dto(Set.of(9101L, 9102L), "period", register, periods));
        // success here only means the request was accepted; the fetch and the summary go on
        // afterwards.
        assertEquals("success", executor.sync().getCode());
        String key = "FAF|" + executor.getRequestId();
        // Polls at most 300 times until the status under FAF|requestId reads summarySuccess or
        // starts with warning:. String.valueOf turns a missing value into the text null, which
        // matches neither, so polling goes on.
        for (int i = 0; i < 300 && !String.valueOf(DistributeCache.getCache(IDataCacheModule.FAF).get(key)).matches("summarySuccess|warning:.*"); i++) {
            ThreadPools.awaitIdle(100);
        }
        // Waits for the pools to go idle once more before the status and the tables are read.
        ThreadPools.awaitIdle(30000);
        return DistributeCache.getCache(IDataCacheModule.FAF).get(key);
    }

    private static List<String> rows(String sql) {
        // Renders the first three columns as org/period/amount; the third must be a BigDecimal,
        // and stripping zeros turns 10.00 into 10.
        return DB.queryRows(sql, List.of()).stream().map(row -> row[0] + "/" + row[1] + "/" + ((java.math.BigDecimal) row[2]).stripTrailingZeros()
            .toPlainString()).collect(Collectors.toList());
    }

    @Test
    void fetchReplacesTheScopeAndSumsItWithSucceededTasks() throws Exception {
        assertEquals("summarySuccess", sync(9001, true, Set.of(9201L)));
        // The fetch replaces (9101, 9201, 999) with the entry amounts 10 and 20, while (9101,
        // 9299, 7) lies outside period 9201 and stays.
        assertEquals(List.of("9101/9201/10", "9101/9201/20", "9101/9299/7", "9102/9201/5"),
            rows("select forg, fperiod, famount from t_faf_m9001_d order by forg, fperiod, famount"));
        // The summary adds the detail rows per org and period: 10 + 20 = 30 replaces 999 for 9101,
        // and 9102 gets 5.
        assertEquals(List.of("9101/9201/30", "9102/9201/5"), rows("select forg, fperiod, famount from t_faf_m9001 order by forg"));
        // With register true, the only status among model 9001's task instances is SUCCEED.
        assertEquals(List.of("SUCCEED"), DB.queryRows("select distinct fstatus from t_faf_taskinst where fmodel = 9001", List.of())
            .stream().map(row -> row[0]).collect(Collectors.toList()));
    }

    @Test
    void eachOrgAndPeriodRunFetchesOnlyItsOwnScope() throws Exception {
        // Without a registered task the fetch still yields exactly the same detail rows.
        assertEquals("summarySuccess", sync(9001, false, Set.of(9201L)));
        assertEquals(List.of("9101/9201/10", "9101/9201/20", "9101/9299/7", "9102/9201/5"),
            rows("select forg, fperiod, famount from t_faf_m9001_d order by forg, fperiod, famount"));
    }

    @Test
    void validRefusesMissingSchemasDisabledModelChangedPeriodTooManyOrgsAndAPendingAdjustment() {
        // Model 9002 has no sync schema, and model 9004 is disabled but has schema 9504; both
        // point at table faf_m9001.
        Seed.sql("insert into t_pa_analysismodel (fid, ftablenumber, fenable) values (9002, 'faf_m9001', '1'), (9004, 'faf_m9001', '0')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fdimension, fnecessity_dim) values (90021, 9002, 11, '1'),"
                + " (90022, 9002, 12, '2'), (90041, 9004, 11, '1'), (90042, 9004, 12, '2')",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (9504, 9004, 9401, '1')");
        // A model without any enabled schema is answered with fail_01.
        assertEquals("fail_01", new SyncDataExecutor(9002L, dto(Set.of(9101L), "period")).valid().getCode());
        // A disabled model is answered with fail_03 even though it has a schema.
        assertEquals("fail_03", new SyncDataExecutor(9004L, dto(Set.of(9101L), "period")).valid().getCode());
        assertEquals("fail_06", new SyncDataExecutor(9001L, dto(Set.of(9101L), "month")).valid().getCode());
        // 101 orgs, numbered 1 to 101, are refused with fail_09.
        Set<Long> orgs = java.util.stream.LongStream.rangeClosed(1, 101).boxed().collect(Collectors.toSet());
        assertEquals("fail_09", new SyncDataExecutor(9001L, dto(orgs, "period")).valid().getCode());
        // The adjustment is for model 9001, org 9101 and period 9202 in states B and 1. Only a
        // request that takes in 9202 is refused with fail_08; the fetch tests ask for 9201 alone.
        Seed.sql("insert into t_pa_dataadjust (fid, fanalysismodel, fcreateorg, fperiod, fbillstatus, fadjuststatus) values (90051, 9001, 9101, 9202, 'B', '1')");
        assertEquals("fail_08", new SyncDataExecutor(9001L, dto(Set.of(9101L), "period", true, Set.of(9201L, 9202L))).valid().getCode());
    }

    @Test
    void aFailingSchemaEndsInTheFailureMessageAndReleasesTheLock() throws Exception {
        // Schema 9503 reads a field the source lacks, so both orgs fail. The message starts with
        // the counts of succeeded and failed orgs, 0 and 2, and names each failed org by its
        // number.
        String message = sync(9003, true, Set.of(9201L, 9202L));
        assertTrue(message.startsWith("warning:成功0个组织，失败2个组织") && message.contains("O9101") && message.contains("O9102"), message);
        // After the failure no distributed lock key still mentions model 9003 or its table.
        assertTrue(DLock.getAllLockInfo().keySet().stream().noneMatch(key -> key.contains("9003") || key.contains("faf_m9003")));
    }
}
