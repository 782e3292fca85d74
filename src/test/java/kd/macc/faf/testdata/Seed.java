/*
 * Seeds test data in the in-memory database: sql runs plain statements on the "test" route, and
 * model registers an analysis model with an org and a period dimension and an amount measure.
 * Because model seeds through sql, the ORM tables are ensured before its rows go in; with
 * withTables it then builds the model's data table.
 */
package kd.macc.faf.testdata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.OrmStore;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

/** Small data for tests: statements on the in-memory database, and models with their tables. */
public final class Seed {
    /**
     * Holds only static helpers, so no instances are made.
     */
    private Seed() {
    }

    /**
     * Runs the statements in the given order, with no parameters; with no statements it still
     * ensures the tables.
     */
    public static void sql(String... statements) {
        try {
            // Tables must exist before any statement runs.
            OrmStore.ensureAllTables();
        } catch (Exception e) {
            // Wraps the checked failure so callers need not declare it.
            throw new IllegalStateException(e);
        }
        for (String statement : statements) {
            DB.execute(DBRoute.of("test"), statement, new Object[0]);
        }
    }

    /** Model modelId (table faf_m<modelId>) with an org and a period dimension and an amount measure. */
    public static String model(long modelId, boolean withTables) {
        // For example, modelId 7 gives faf_m7.
        String table = "faf_m" + modelId;
        // The shared rows use merge keyed on fid, so several models can reuse them; the per-model
        // rows take ids derived from modelId (for modelId 7 the measure entry is 73).
        sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period')",
            "merge into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource) key (fid) values "
                + "(11, 'org', 'Org', '1', 'bos_org'), (12, 'period', 'Period', '1', 'bd_period')",
            "merge into t_pa_measure (fid, fnumber, fname, fmeasuretype) key (fid) values (21, 'amount', 'Amount', '1')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, ftablename, fenable) values (" + modelId + ", 'M" + modelId
                + "', '" + table + "', 'data', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values ("
                + modelId * 10 + 1 + ", " + modelId + ", 1, 11, '1'), (" + (modelId * 10 + 2) + ", " + modelId + ", 2, 12, '2')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (" + (modelId * 10 + 3) + ", " + modelId
                + ", 1, 21)");
        if (withTables) {
            // Only when asked does it create the physical table, through the create-table task.
            FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, table, "data", Boolean.FALSE, false);
        }
        // Returns the table name whether or not the table was created.
        return table;
    }
}
