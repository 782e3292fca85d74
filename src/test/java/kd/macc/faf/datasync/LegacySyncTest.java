/*
 * Drives the synchronization and import-summary paths, which finish asynchronously under a
 * distributed lock the caller already holds. Each run reports its end state in the FAF distributed
 * cache under FAF|<task id>, and await() polls that key. sync() then checks that the lock name can
 * be taken again, showing the worker released it. The import summary of model 10701 runs once in
 * seed(), and several tests only read the tables it left. Other tests add models that reuse the
 * seeded dimensions, measures and data source, then create their tables, sync them and read the
 * detail table.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.FAFSummaryDataHelper;
import kd.macc.faf.testdata.Seed;
import kd.macc.faf.util.FAFTableUtil;

/** The caller-locked sync (examples/legacy-sync.sql) and the summary after an import (examples/import.sql, run once). */
class LegacySyncTest {
    /**
     * Shared with the helpers under test, which write their task states into it.
     */
    private static final DistributeCache CACHE = DistributeCache.getCache(IDataCacheModule.FAF);

    @BeforeAll
    static void seed() throws Exception {
        // Both scripts are loaded before the import summary, which reads their rows.
        Runner.seed("examples/legacy-sync.sql");
        Runner.seed("examples/import.sql");
        // The lock is taken with zero wait and handed to the helper, which must release it when it
        // finishes.
        DLock lock = DLock.create("faf-test-10701");
        lock.tryLock(0);
        // Summarizes org 10711 for periods 10721 and 10722 under task id 10702.
        new FAFSummaryDataHelper("10702", FAFSummarySceneEnum.IMPORT_DATA).summary(new FAFSummaryDataDTO(model(10701),
            new Object[] {10711L}, new Object[] {10721L, 10722L}, TimeTypeEnum.PERIOD.getCode(), null, null, true), lock);
        // The summary completes asynchronously, so the outcome is read from the cache and not from
        // the call's return.
        assertEquals("summarySuccess", await("10702"));
    }

    private static kd.bos.dataentity.entity.DynamicObject model(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pa_analysismodel");
    }

    /**
     * Polls every 50 ms for at most 300 tries, about 15 seconds, until the value is summarySuccess
     * or starts with error:. [\s\S]* lets a multi-line error text match. If neither appears, it
     * returns the last value read, possibly null, and the caller's assertion fails.
     */
    private static String await(Object taskId) throws InterruptedException {
        String value = null;
        for (int i = 0; i < 300 && (value == null || !value.matches("summarySuccess|error:[\\s\\S]*")); i++) {
            Thread.sleep(50);
            value = CACHE.get("FAF|" + taskId);
        }
        return value;
    }

    /** Runs the sync of the model for both orgs and periods under a lock; the end value and whether the lock was released. */
    private static String sync(long modelId) throws InterruptedException {
        // The lock is taken with no wait; from here the helper owns it.
        DLock lock = DLock.create("faf-test-" + modelId);
        lock.tryLock(0);
        // syncData must return true, but the real outcome is the cache value keyed by the model
        // id.
        assertTrue(new FAFDataSyncHelper(modelId, CACHE, lock).syncData(model(modelId), new DataExtractingDTO(Set.of(10511L, 10512L), "1",
            null, null, "bd_period", Set.of(10521L, 10522L), "org", "period")));
        String value = await(modelId);
        // A fresh lock under the same name succeeds at once only if the helper released the first
        // one. The try-with-resources frees it again, so later tests can take the name.
        try (DLock again = DLock.create("faf-test-" + modelId)) {
            return value + " released=" + again.tryLock(0);
        }
    }

    private static List<String> rows(String sql) {
        // Formats each row as a slash-joined string, with numbers stripped of trailing zeros and
        // nulls shown as null.
        return DB.queryRows(sql, List.of()).stream().map(row -> java.util.Arrays.stream(row).map(v -> v instanceof BigDecimal
            ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.joining("/"))).collect(Collectors.toList());
    }

    @Test
    void syncReplacesTheScopeFetchesThePartnerByNumberAndSumsUnderTheCallersLock() throws Exception {
        assertEquals("summarySuccess released=true", sync(10501));
        String columns = "forg, fperiod, faccount, fpartner, famount from ";
        // The detail table keeps a row in period 10599, outside the synced periods 10521 and
        // 10522. The summary table lists the same rows without it, so that row is not summarized.
        // A null partner and a partner of 0 stay separate rows.
        assertEquals(List.of("10511/10521/10532/null/0", "10511/10521/10532/0/500", "10511/10521/10533/0/40", "10511/10521/10533/10512/100", "10511/10522/10533/10512/70",
            "10511/10599/0/0/7", "10512/10521/10533/null/50", "10512/10522/10533/0/-10"),
            rows("select " + columns + "t_faf_m10501_d order by forg, fperiod, faccount, famount"));
        assertEquals(List.of("10511/10521/10532/null/0", "10511/10521/10532/0/500", "10511/10521/10533/0/40", "10511/10521/10533/10512/100", "10511/10522/10533/10512/70",
            "10512/10521/10533/null/50", "10512/10522/10533/0/-10"), rows("select " + columns + "t_faf_m10501 order by forg, fperiod, faccount, famount"));
    }

    @Test
    void twoFlexTypesOfOneEntityAreBothFetchedRelatively() throws Exception {
        // Dimensions 10554 and 10555 are read from flex types f0002 and f0003 of one assist group.
        // The t_gl_assist_bd row gives group 10576 the value 10541 under f0003.
        Seed.sql("insert into t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource, ftypefield, fgroup) values (10555, 'buyer', '1', 'bos_org', ' ', 0)",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (10503, 'M10503', 'faf_m10503', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values"
                + " (10641, 10503, 1, 10551, '1'), (10642, 10503, 2, 10552, '2'), (10643, 10503, 3, 10554, ' '), (10644, 10503, 4, 10555, ' ')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (10645, 10503, 1, 10556)",
            "insert into t_bas_flexproperty (fid, fflexid, fflexfield, fvaluetype, fvaluesource) values (10646, 1, 'f0003', '1', 'bd_customer')",
            "insert into t_gl_assist_bd (fid, fhg, fasstype, fassval) values (10647, 10576, 'f0003', 10541)",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (10648, 10503, 10591, '1')",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values"
                + " (10649, 10648, 1, 10551, 'org'), (10650, 10648, 2, 10552, 'period'), (10651, 10648, 3, 10554, 'entries.assgrp_f0002-number'),"
                + " (10652, 10648, 4, 10555, 'entries.assgrp_f0003-number')",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values"
                + " (10653, 10648, 1, 10556, '1', 'entries.creditlocal')");
        // Model 10503's tables must exist before it is synced.
        FAFTableUtil.createOrDropTable(10503L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m10503", "data", Boolean.FALSE, false);
        assertEquals("summarySuccess released=true", sync(10503));
        // Rows above 60 carry 10512 in both columns, so both flex types resolved from the same
        // entry.
        assertEquals(List.of("10512/10512/100", "10512/10512/70"), rows("select fpartner, fbuyer, famount from t_faf_m10503_d where famount > 60 order by famount desc"));
    }

    @Test
    void aTemporaryFieldInANestedEntryIsSelectedByItsFullPath() throws Exception {
        // lineentry is a child of salesentry, so the account and the amount come from different
        // entry levels of one bill.
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('tmp_salesnest', 'tmp_salesnest')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (10504, 'M10504', 'faf_m10504', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values"
                + " (10661, 10504, 1, 10551, '1'), (10662, 10504, 2, 10552, '2'), (10663, 10504, 3, 10553, '3')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (10664, 10504, 1, 10556)",
            "insert into t_pa_datasourceconfig (fid, fdatasource_type, fentity_number) values (10665, '1', 'tmp_salesnest')",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (10666, 10504, 10665, '1')",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values"
                + " (10667, 10666, 1, 10551, 'org'), (10668, 10666, 2, 10552, 'period'), (10669, 10666, 3, 10553, 'lineentry.account')",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values"
                + " (10670, 10666, 1, 10556, '1', 'salesentry.amount')",
            "insert into t_tmp_salesnest (fid, forg, fperiod) values (10671, 10511, 10521)",
            "insert into t_tmp_salesnest_salesentry (fid, fparentid, famount) values (10672, 10671, 25)",
            "insert into t_tmp_salesnest_salesentry_lineentry (fid, fparentid, faccount) values (10673, 10672, 10532)");
        // Model 10504's tables must exist before it is synced.
        FAFTableUtil.createOrDropTable(10504L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m10504", "data", Boolean.FALSE, false);
        assertEquals("summarySuccess released=true", sync(10504));
        // The single row joins amount 25 from the salesentry row with account 10532 from its
        // lineentry child.
        assertEquals(List.of("10511/10521/10532/25"), rows("select forg, fperiod, faccount, famount from t_faf_m10504_d"));
    }

    @Test
    void aFailingSchemaRollsTheScopeBackAndReleasesTheLock() throws Exception {
        // Model 10502's schema fails with a data conversion error. The cache carries the error
        // text, and the lock is still released.
        String result = sync(10502);
        assertTrue(result.startsWith("error:Data conversion error") && result.endsWith(" released=true"), result);
        // Both the detail table and the summary table are empty afterwards, so nothing written
        // before the failure was kept.
        assertEquals(List.of(), rows("select fid from t_faf_m10502_d union all select fid from t_faf_m10502"));
    }

    @Test
    void importAddsOnlyUnusedDetailRowsToTheSummaryAndFillsTheDimhash() {
        // Reads the import summary built in seed(): five period/account combinations, each with a
        // dimhash that is not blank.
        assertEquals(List.of("10721/10732/100/true", "10721/10733/33/true", "10722/10732/15/true", "10722/10733/0/true", "10722/10734/7/true"),
            rows("select fperiod, faccount, famount, fdimhash <> ' ' from t_faf_m10701 order by fperiod, faccount"));
        // Detail rows marked used (status 1) point at summary ids 10771 to 10773, with two rows
        // sharing 10772 and two sharing 10773. One row points at an id above 10799 and prints as
        // new.
        assertEquals(List.of("10771", "10772", "10772", "10773", "10773", "new"), rows("select case when fsummaryid > 10799 then 'new' else"
            + " cast(fsummaryid as varchar) end from t_faf_m10701_d where foperationstatus = '1' order by fsummaryid, fid"));
    }

    @Test
    void aBlankDetailDimhashStopsTheImportSummaryWithItsErrorAndReleasesTheLock() throws Exception {
        // Adds a detail row for org 10719 with an empty dimhash and status 0.
        Seed.sql("insert into t_faf_m10701_d (fid, forg, fperiod, faccount, famount, fdimhash, foperationstatus, fcollectstatus, fsummaryid)"
            + " values (10791, 10719, 10721, 10732, 1, '', '0', '0', 0)");
        // Uses its own lock name and task id, 10703, so it stays apart from the run in seed().
        DLock lock = DLock.create("faf-test-10703");
        lock.tryLock(0);
        // The failure surfaces as a thrown KDBizException as well as an error entry in the cache.
        assertThrows(KDBizException.class, () -> new FAFSummaryDataHelper("10703", FAFSummarySceneEnum.IMPORT_DATA).summary(
            new FAFSummaryDataDTO(model(10701), new Object[] {10719L}, new Object[] {10721L}, TimeTypeEnum.PERIOD.getCode(), null, null, true), lock));
        assertTrue(CACHE.get("FAF|10703").startsWith("error:detail model faf_m10701 data's dimhash is empty"), CACHE.get("FAF|10703"));
        // The lock is free again even though the call threw.
        try (DLock again = DLock.create("faf-test-10703")) {
            assertTrue(again.tryLock(0));
        }
    }

    @Test
    void yearToDateRunsOnAndQuarterToDateStartsAgainInTheNewQuarter() {
        // Period 10722 carries year-to-date forward (account 10732: 100 + 15 = 115).
        // Quarter-to-date restarts there: 15 for account 10732, and 0 for account 10733, which had
        // no new amount. So 10722 opens a new quarter within the same year.
        assertEquals(List.of("10721/10732/100/100", "10721/10733/33/33", "10722/10732/115/15", "10722/10733/33/0", "10722/10734/7/7"),
            rows("select fperiod, faccount, fytdamount, fqtdamount from t_faf_m10701 order by fperiod, faccount"));
    }
}
