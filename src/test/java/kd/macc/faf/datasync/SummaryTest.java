/*
 * Exercises full summary, incremental summary and recalculation on model 7001, comparing each
 * period's summary rows as org/account/amount/year-to-date. The seed script loads once. Before
 * each test, reset() clears the summary table, removes detail rows above fid 7406 and marks every
 * detail row unused, so tests do not see one another's results. Periods are summarized with one
 * executor each, in the order given. The incremental path takes a distributed lock that the
 * executor must release.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.AlgoXRecalculateExec;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.testdata.Seed;

/** Summary, incremental summary and recalculation of model 7001 (examples/summary.sql: Jan and Feb 2024 detail rows). */
class SummaryTest {
    /**
     * Loaded once after seeding and shared by all tests.
     */
    private static DynamicObject model;

    @BeforeAll
    static void seed() throws Exception {
        Runner.seed("examples/summary.sql");
        model = BusinessDataServiceHelper.loadSingle(7001L, "pa_analysismodel");
    }

    @BeforeEach
    void reset() {
        // Detail rows up to fid 7406 are kept; rows above it are removed, including the 7409 and
        // 7410 that yearToDateResetsInANewYear inserts.
        Seed.sql("delete from t_faf_m7001", "delete from t_faf_m7001_d where fid > 7406", "update t_faf_m7001_d set foperationstatus = '0', fsummaryid = 0");
    }

    /**
     * Scope for one period across orgs 7101 and 7102, using the period time type.
     */
    private static DataSyncParams params(long period) {
        DataSyncParams params = new DataSyncParams();
        params.setOrgIdSet(Set.of(7101L, 7102L));
        params.setPeriodIdSet(Set.of(period));
        params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        return params;
    }

    private static void summary(long... periods) {
        for (long period : periods) {
            // Each period is summarized and committed before the next one starts, in the order
            // given.
            new AlgoXSummaryExecutor(model, params(period)).exec().commit();
        }
    }

    private static void increment() throws Exception {
        // Adds more detail rows, then runs the incremental summary twice over period 7202 to show
        // that a second run adds nothing.
        Runner.seed("examples/summary-more.sql");
        for (int i = 0; i < 2; i++) {
            DLock lock = DLock.create("t7");
            lock.tryLock(0);
            // asyncCommit receives the held lock. The tryLock below waits up to 10 seconds and
            // succeeds only once the executor has let the lock go.
            new AlgoXIncrementSummaryExecutor(model, params(7202)).asyncCommit(lock);
            try (DLock released = DLock.create("t7")) {
                assertTrue(released.tryLock(10000));
            }
        }
    }

    /** Summary rows of a period as "org/account/amount/ytdamount". */
    private static List<String> rows(long period) {
        return DB.queryRows("select forg, faccount, famount, fytdamount from t_faf_m7001 where fperiod = ? order by forg, faccount", List.of(period))
            .stream().map(row -> row[0] + "/" + row[1] + "/" + ((BigDecimal) row[2]).stripTrailingZeros().toPlainString() + "/"
                + ((BigDecimal) row[3]).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void summarySumsEachCombinationAndMarksTheDetailRowsUsed() {
        summary(7202);
        // One row per org/account combination; in the first summarized period, year-to-date equals
        // the amount.
        assertEquals(List.of("7101/7311/100/100", "7101/7312/50/50", "7102/7311/30/30"), rows(7202));
        // Counts 7202 detail rows that lack a summary row with a matching id, org and account, or
        // that are not marked used; there must be none.
        assertEquals(0, DB.queryRows("select d.fid from t_faf_m7001_d d left join t_faf_m7001 s on s.fid = d.fsummaryid and s.forg = d.forg"
            + " and s.faccount = d.faccount where d.fperiod = 7202 and (s.fid is null or d.foperationstatus <> '1')", List.of()).size());
    }

    @Test
    void yearToDateCarriesAndARowWithoutPartnerIsCompleted() {
        summary(7202, 7203);
        // 7101/7311 adds 10 to the carried 100, giving 110. 7101/7312 has no detail in 7203 but
        // still appears, with amount 0 and year-to-date 50.
        assertEquals(List.of("7101/7311/10/110", "7101/7312/0/50", "7102/7311/5/35"), rows(7203));
    }

    @Test
    void yearToDateResetsInANewYear() {
        Seed.sql("insert into t_faf_m7001_d (fid, forg, fperiod, faccount, famount, foperationstatus, fcollectstatus, fsummaryid) values"
            + " (7409, 7101, 7201, 7311, 7, '0', '0', 0), (7410, 7102, 7201, 7312, 9, '0', '0', 0)");
        summary(7201, 7202);
        // Year-to-date in 7202 equals its own amounts, so the 7201 amounts of 7 and 9 do not carry
        // into it, and 7102/7312 from 7201 does not appear.
        assertEquals(List.of("7101/7311/100/100", "7101/7312/50/50", "7102/7311/30/30"), rows(7202));
    }

    @Test
    void incrementalSummaryUpdatesAndInsertsAndASecondRunDoesNotDouble() throws Exception {
        summary(7202, 7203);
        increment();
        // 7101/7311 rises from 100 to 120, and 7102/7312 is inserted with 40; the second run did
        // not double either value.
        assertEquals(List.of("7101/7311/120/120", "7101/7312/50/50", "7102/7311/30/30", "7102/7312/40/40"), rows(7202));
    }

    @Test
    void anIncrementThatCannotBeBuiltReleasesTheLock() throws Exception {
        // As the test name states, the increment for this model cannot be built. The tryLock(0)
        // below requires the lock to be free as soon as asyncCommit returns.
        Seed.model(7009, false);
        DLock lock = DLock.create("t7009");
        lock.tryLock(0);
        new AlgoXIncrementSummaryExecutor(BusinessDataServiceHelper.loadSingle(7009L, "pa_analysismodel"), params(7202)).asyncCommit(lock);
        try (DLock released = DLock.create("t7009")) {
            assertTrue(released.tryLock(0));
        }
    }

    @Test
    void recalculationUpdatesChangedRowsAndCompletesMissingOnes() throws Exception {
        summary(7202, 7203);
        increment();
        JobSession session = AlgoX.createSession("t7", "t7");
        // Recalculates period 7203 for both orgs in a session that is committed explicitly.
        new AlgoXRecalculateExec(new DataExecRecalculate(model, new DataRecalculateParam(7203L, Set.of(7101L, 7102L)))).exec(session);
        session.commit();
        // After the increment, 7203 picks up 7202's new totals. For 7101/7311, year-to-date is 120
        // + 10 = 130, and the newly added 7102/7312 gets a row with amount 0 and year-to-date 40.
        assertEquals(List.of("7101/7311/10/130", "7101/7312/0/50", "7102/7311/5/35", "7102/7312/0/40"), rows(7203));
    }
}
