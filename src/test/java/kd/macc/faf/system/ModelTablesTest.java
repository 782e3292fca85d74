/*
 * Checks the model table tasks. AnalysisModelDroptableTask either removes a model's tables,
 * metadata, table number and period locks, or leaves all of them when the drop fails.
 * ModelMarks.addIfAbsent runs the dimhash upgrade once per model and records the DIMHASHV1 mark,
 * but not while a getMOPLockKey lock of that model is held. Each test seeds its own model id.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.testdata.Seed;

class ModelTablesTest {

    private static long count(String sql) {
        // The first column of the first row, as a count query returns it.
        return ((Number) DB.queryRows(sql, List.of()).get(0)[0]).longValue();
    }

    private static AnalysisModelDroptableTask drop(long modelId) {
        AnalysisModelDroptableTask task = new AnalysisModelDroptableTask();
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", modelId);
        // Runs in the current request context with only modelId set; the task is returned so its
        // progress and custom data can be read.
        task.execute(RequestContext.get(), params);
        return task;
    }

    @Test
    void dropRemovesTablesClearsModelAndPeriodLocks() {
        String table = Seed.model(3001, true);
        // A period lock of model 3002 sits next to 3001's, showing that the drop removes only its
        // own model's locks.
        Seed.sql("insert into t_" + table + "_d (fid, famount) values (1, 5)",
            "insert into t_pa_accperiodlock (fid, fanalysismodelid) values (30011, 3001), (30012, 3002)");

        AnalysisModelDroptableTask task = drop(3001);

        // Progress is reported at 0, 20 and 90, in that order.
        assertEquals(List.of(0, 20, 90), task.getProgress().stream().map(p -> (Integer) p[0]).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, task.getCustomData().get(0).get("success"));
        // Both the table and its _d table are gone from the metadata and from the database.
        assertFalse(MetadataDao.checkNumber(table));
        assertFalse(MetadataDao.checkNumber(table + "_d"));
        assertEquals(0, count("select count(*) from information_schema.tables where lower(table_name) like 't_" + table + "%'"));
        // The model record stays, but its tablenumber is emptied.
        assertTrue(BusinessDataServiceHelper.loadSingle(3001L, "pa_analysismodel").getString("tablenumber").isEmpty());
        assertEquals(0, count("select count(*) from t_pa_accperiodlock where fanalysismodelid = 3001"));
        assertEquals(1, count("select count(*) from t_pa_accperiodlock where fanalysismodelid = 3002"));
    }

    @Test
    void failedDropLeavesModelAsItWas() {
        // The model seeded with false makes the drop fail.
        String table = Seed.model(3003, false);
        Seed.sql("insert into t_pa_accperiodlock (fid, fanalysismodelid) values (30031, 3003)");

        AnalysisModelDroptableTask task = drop(3003);

        // The failure is reported as an errorNotice, and both the table number and the period lock
        // stay.
        assertEquals(Boolean.FALSE, task.getCustomData().get(0).get("success"));
        assertEquals("errorNotice", task.getCustomData().get(0).get("msgType"));
        assertEquals(table, BusinessDataServiceHelper.loadSingle(3003L, "pa_analysismodel").getString("tablenumber"));
        assertEquals(1, count("select count(*) from t_pa_accperiodlock where fanalysismodelid = 3003"));
    }

    @Test
    void dimhashUpgradeClearsBothTablesOnceAndRecordsTheMark() {
        String table = Seed.model(3004, true);
        // The detail rows hold a and a single space; the summary row holds b.
        Seed.sql("insert into t_" + table + "_d (fid, fdimhash) values (1, 'a'), (2, ' ')",
            "insert into t_" + table + " (fid, fdimhash) values (1, 'b')");
        ModelMarks marks = new ModelMarks(3004L);

        assertTrue(marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade()));
        // After the upgrade, no row in either table has a dimhash other than a single space.
        assertEquals(0, count("select count(*) from t_" + table + "_d where fdimhash != ' '"));
        assertEquals(0, count("select count(*) from t_" + table + " where fdimhash != ' '"));
        assertTrue(marks.exists(ModelMarkEnum.DIMHASHV1));

        Seed.sql("update t_" + table + " set fdimhash = 'kept'");
        // With the mark present, the second call returns true without running the upgrade again,
        // so kept survives.
        assertTrue(marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade()));
        assertEquals(1, count("select count(*) from t_" + table + " where fdimhash = 'kept'"));
    }

    @Test
    void dimhashUpgradeWaitsForTheModelLockAndRecordsNoMark() {
        String table = Seed.model(3005, true);
        Seed.sql("insert into t_" + table + "_d (fid, fdimhash) values (1, 'a')");
        // Holding a getMOPLockKey lock of model 3005 makes addIfAbsent return false, record no
        // mark and leave the detail row unchanged.
        DLock held = DLock.create(DLockHelper.getMOPLockKey(3005L, 101L, 202401L));
        assertTrue(held.tryLock(100));
        try {
            ModelMarks marks = new ModelMarks(3005L);
            assertFalse(marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade()));
            assertFalse(marks.exists(ModelMarkEnum.DIMHASHV1));
            assertEquals(1, count("select count(*) from t_" + table + "_d where fdimhash = 'a'"));
        } finally {
            held.unlock();
        }
    }
}
