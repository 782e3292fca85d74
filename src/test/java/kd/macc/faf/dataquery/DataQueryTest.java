/*
 * Checks QueryJob queries over model data tables and MarkPassJob tagging. Models are seeded
 * through Seed, and for custom period dimensions their tables are published by FAFTableUtil. Each
 * test inserts rows with distinct ids, runs a query from a parameter map, and compares selected
 * fields against expected lists.
 */
package kd.macc.faf.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.runner.job.MarkPassJob;
import kd.bos.runner.job.QueryJob;
import kd.macc.faf.dataquery.func.FAFReportDateTimeFormatFunction;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.testdata.Seed;
import kd.macc.faf.util.FAFTableUtil;

class DataQueryTest {

    private static List<List<Object>> rows(DataSet rows, String... fields) {
        List<List<Object>> out = new ArrayList<>();
        for (Row row : rows) {
            // Numbers become long, so a decimal amount 5 compares equal to 5L; other values are
            // kept as read.
            out.add(Arrays.stream(fields).map(row::get).map(v -> v instanceof Number ? ((Number) v).longValue() : v).toList());
        }
        return out;
    }

    /** Model modelId with the org dimension and a period dimension periodDim (made here unless it is 12). */
    private static String model(long modelId, long periodDim, String type, String source) {
        String table = Seed.model(modelId, false);
        // The source entity and the period dimension, with the given type and source, are written,
        // and the model's second dimension entry is pointed at periodDim before the tables are
        // created.
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('" + source + "', '" + source + "')",
            "merge into t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource) key (fid) values (" + periodDim + ", 'p"
                + periodDim + "', '" + type + "', '" + source + "')",
            "update t_pa_analysismodel_dimension_entry set fdimension = " + periodDim + " where fparentid = " + modelId + " and fseq = 2");
        // Tables are created after the dimension change, so the published entities include a field
        // named p plus periodDim.
        FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, table, "data", Boolean.FALSE, false);
        return table;
    }

    @Test
    void summaryQueryKeepsPermittedOrgsAndThePeriod() throws Exception {
        String table = Seed.model(12001, true);
        Seed.sql("merge into t_org_org (fid, fnumber) key (fid) values (12101, 'O12101')",
            "insert into t_" + table + " (fid, forg, fperiod, famount) values (1, 12101, 12201, 5), (2, 12199, 12201, 6), (3, 12101, 12202, 7)");

        // Without a periods parameter, the row of org 12199, which has no t_org_org row, is left
        // out, while both period rows of org 12101 stay.
        assertEquals(List.of(List.of(1L, 5L), List.of(3L, 7L)), rows(QueryJob.query(Map.of("modelId", "12001")), "id", "amount"));
        Seed.sql("insert into t_bd_period (fid) values (12201)");
        // Once period 12201 exists in t_bd_period, asking for it keeps only row 1.
        assertEquals(List.of(List.of(1L)), rows(QueryJob.query(Map.of("modelId", "12001", "periods", "12201")), "id"));
        Seed.sql("insert into t_pa_analysismodel (fid, ftablenumber) values (12006, '')");
        // Model 12006 has an empty tablenumber, and querying it must throw KDBizException.
        assertThrows(KDBizException.class, () -> QueryJob.query(Map.of("modelId", "12006")));
    }

    @Test
    void detailQueryAddsSourceFieldsAndKeepsTheChosenIds() throws Exception {
        String table = Seed.model(12002, true);
        Seed.sql("merge into t_org_org (fid, fnumber) key (fid) values (12101, 'O12101')",
            "insert into t_" + table + "_d (fid, forg, famount, fimportbatch, fsourceformid, fsourcebillid) values "
                + "(1, 12101, 5, 'B1', 'gl_voucher', 91), (2, 12101, 6, 'B1', 'gl_voucher', 92), (3, 12101, 7, 'B2', 'gl_voucher', 93)");

        DataSet rows = QueryJob.query(Map.of("modelId", "12002", "type", "detail", "orgs", "12101", "ids", "1,3"));

        // The detail query puts id and the three source fields before the model's org, period and
        // amount fields.
        assertEquals(List.of("id", "importbatch", "sourceformid", "sourcebillid", "org", "period", "amount"),
            List.of(rows.getRowMeta().getFieldNames()));
        // Only ids 1 and 3 from the ids parameter come back.
        assertEquals(List.of(List.of(1L, "B1", 91L), List.of(3L, "B2", 93L)), rows(rows, "id", "importbatch", "sourcebillid"));
    }

    @Test
    void dateRangeTakesTheWholeEndDay() throws Exception {
        String table = model(12003, 12011, "6", "bd_period");
        Seed.sql("merge into t_org_org (fid, fnumber) key (fid) values (12101, 'O12101')",
            "insert into t_" + table + " (fid, forg, fp12011) values (1, 12101, '2024-02-29 23:59:59'), (2, 12101, '2024-03-01 00:00:00'),"
                + " (3, 12101, '2024-03-31 23:59:59'), (4, 12101, '2024-04-01 00:00:00')");

        DataSet rows = QueryJob.query(Map.of("modelId", "12003", "start", "2024-03-01", "end", "2024-03-31"));

        // The end day is included up to its last second and the next day's midnight is not. The
        // row one second before the start day's midnight is excluded as well.
        assertEquals(List.of(List.of(2L, "2024-03-01 00:00:00"), List.of(3L, "2024-03-31 23:59:59")), rows(rows, "id", "p12011"));
    }

    @Test
    void aPlainDateIsFormattedLikeATimestamp() {
        RowMeta meta = new RowMeta(new String[] {"day"}, new DataType[] {DataType.DateType});

        // A DateType value with no time part is formatted with a zero time.
        Object[] row = new FAFReportDateTimeFormatFunction(meta).map(AbstractRow.of(meta, new Object[] {java.sql.Date.valueOf("2024-03-01")}));

        assertEquals("2024-03-01 00:00:00", row[0]);
    }

    @Test
    void periodOfAnotherSourceIsRefused() {
        // A dimension of type 3 with source xx_period must be refused with the message error
        // period sourceType.
        model(12004, 12012, "3", "xx_period");

        KDBizException e = assertThrows(KDBizException.class, () -> QueryJob.query(Map.of("modelId", "12004")));
        assertEquals("error period sourceType", e.getMessage());
    }

    @Test
    void assistantDataPeriodIsQueriedWithoutAPeriodItem() throws Exception {
        String table = model(12007, 12013, "2", "bos_assistantdata_detail");
        Seed.sql("merge into t_org_org (fid, fnumber) key (fid) values (12101, 'O12101')",
            "insert into t_" + table + " (fid, forg, fp12013) values (1, 12101, 5)");

        // A period dimension sourced from bos_assistantdata_detail is queried without period
        // parameters and returns the raw stored value 5.
        assertEquals(List.of(List.of(1L, 5L)), rows(QueryJob.query(Map.of("modelId", "12007")), "id", "p12013"));
    }

    @Test
    void markPassAddsTheConditionToTheTag() {
        String table = Seed.model(12005, true);
        Seed.sql("insert into t_" + table + "_d (fid, f_markpass_tag) values (1, ' '), (2, '7'), (3, ' ')");

        MarkPassJob.mark(table + "_d", 9L, new Object[] {1L, 2L});
        MarkPassJob.mark(table + "_d", 9L, new Object[] {2L});

        // Marking condition 9 on rows 1 and 2, then again on row 2, turns the blank tag into 9 and
        // the tag 7 into 7,9. The repeat on row 2 adds no second 9, and row 3 keeps its blank tag.
        assertEquals(List.of("9", "7,9", " "), DB.queryRows("select f_markpass_tag from t_" + table + "_d order by fid", List.of())
            .stream().map(r -> r[0]).toList());
    }
}
