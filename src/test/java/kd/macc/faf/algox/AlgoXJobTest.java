/*
 * Runs an AlgoX job end to end against seeded tables. The detail rows of a model are left-joined
 * to periods of type 41 through a FAFJoinLinkInfo, filtered on the joined year and written into a
 * scratch table by insert SQL. The table is then read back to check which rows arrived.
 */
package kd.macc.faf.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.testdata.Seed;

class AlgoXJobTest {

    /**
     * The link joins the left period field to the bd_period id, brings periodyear along and limits
     * the right side to periodtype 41. The joined field then appears as period_periodyear.
     */
    private static FAFJoinLinkInfo periodLink() {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setLeftField("period");
        link.setRightField("id");
        link.setEntityName("bd_period");
        link.addLinkField("periodyear", DataType.IntegerType);
        link.addQfilter(new QFilter("periodtype", "=", 41));
        return link;
    }

    /**
     * Turns the callback into a future that completes with null on success or with the failure, so
     * the test can wait with a timeout and assert on the result.
     */
    private static CompletableFuture<Exception> commit(JobSession session) {
        CompletableFuture<Exception> done = new CompletableFuture<>();
        session.asyncCommit(1, TimeUnit.MINUTES, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                done.complete(null);
            }

            @Override
            public void onFailed(Exception e) {
                done.complete(e);
            }
        });
        return done;
    }

    @Test
    void joinedFilteredRowsLandThroughTheInsert() throws Exception {
        String table = Seed.model(4001, true);
        // Org 7 has one row in each seeded year. Org 8 has one row in the later year and one row
        // pointing at period 9999, which has no bd_period row.
        Seed.sql("insert into t_bd_period (fid, fperiodyear, fperiodtype) values (4101, 2023, 41), (4102, 2024, 41)",
            "insert into t_" + table + "_d (fid, forg, fperiod, famount) values (1, 7, 4101, 1), (2, 7, 4102, 2), (3, 8, 4102, 3), (4, 8, 9999, 4)",
            "create table t_algox_out (forg bigint, famount decimal(19,2), fyear int)");
        FAFJoinLinkInfo link = periodLink();
        JobSession session = AlgoX.createSession("test", "join");
        DataSetX detail = session.fromInput(new OrmInput("test", table + "_d", "org, period, amount", null));
        DataSetX periods = session.fromInput(new OrmInput("pa.algox.link" + link.getEntityName(), link.getEntityName(), link.getSelectFields(), link.getQfilters()));
        // The filter keeps joined rows of the later year and, because the join is a left join,
        // also the unmatched 9999 row, whose year is null. The earlier-year row with amount 1 is
        // dropped.
        DataSetX joined = detail.leftJoin(periods).on(link.getLeftField(), link.getRightField())
            .withFunc(new FAFJoinLinkFunction(detail.getRowMeta(), link))
            .filter("period_periodyear = 2024 or period_periodyear is null")
            .select("org", "amount", "period_periodyear as year");
        FAFSQLBuilder insert = new FAFSQLBuilder("t_algox_out").insert("forg", "famount", "fyear");
        joined.output(new XDbOutput("fias", insert.toInsertSQL(), joined.getRowMeta()));

        // A null result means onFinished ran.
        assertEquals(null, commit(session).get(10, TimeUnit.SECONDS));
        List<String> rows = DB.queryRows("select forg, famount, fyear from t_algox_out order by famount", List.of()).stream()
            .map(row -> row[0] + "/" + ((java.math.BigDecimal) row[1]).stripTrailingZeros().toPlainString() + "/" + row[2])
            .collect(Collectors.toList());
        // Rows are ordered by amount: amounts 2 and 3 with the later year, then amount 4 with a
        // null year from the unmatched period.
        assertEquals(List.of("7/2/2024", "8/3/2024", "8/4/null"), rows);
    }
}
