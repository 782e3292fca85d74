/*
 * Checks the algox index calculation on one seeded model: aggregate indexes grouped by org and
 * period, a yoy comparison, and a formula over two aggregates. Each test builds FAFIndex
 * definitions, runs them through FAFIndexAlgoxCalculateServiceImpl via rows, and compares sorted,
 * space-joined result rows.
 */
package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;
import kd.macc.faf.testdata.Seed;

class IndexCalculateTest {
    private static final String[] GROUP = {"org", "period"};
    private static String entity;

    @BeforeAll
    static void seed() {
        // Keeps the entity name that Seed.model returns; the seeded rows and every index refer to
        // it.
        entity = Seed.model(11001, true);
        // Periods 11101 and 11201 are the first period of 2023 and of 2024, which the yoy
        // comparison pairs. Org 7 has two rows in 11201 to sum.
        Seed.sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber, fperiodtype) values "
                + "(11101, 2023, 1, 11000), (11102, 2023, 2, 11000), (11201, 2024, 1, 11000)",
            "insert into t_" + entity + " (fid, forg, fperiod, famount) values (1, 7, 11101, 10), (2, 7, 11201, 9), (3, 7, 11201, 6), "
                + "(4, 8, 11201, 4), (5, 7, 11102, 6)");
    }

    /** The index's rows as the job gets them: calculated, without the link, output and committed. */
    private static List<String> rows(FAFIndex index) {
        FAFIndexAlgoxCalculateServiceImpl service = new FAFIndexAlgoxCalculateServiceImpl();
        DataSetX result = service.removeLinkRow(service.calculate(index));
        List<String> rows = new ArrayList<>();
        result.output(new CustomizedOutput() {
            public RowMeta getRowMeta() {
                return result.getRowMeta();
            }

            public boolean isSingleParallel() {
                // One parallel writer, since rows is a plain ArrayList filled in write.
                return true;
            }

            public void open() {
            }

            public void write(Object[] row) {
                StringBuilder text = new StringBuilder();
                for (Object value : row) {
                    // Joins the values with single spaces. A BigDecimal loses trailing zeros, so
                    // 15.00 gives 15 and 0.50 gives 0.5, and a null value prints as null.
                    text.append(text.length() == 0 ? "" : " ").append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                rows.add(text.toString());
            }

            public void close() {
            }
        });
        service.getSession().commit();
        // Sorting gives a fixed order whatever order the job writes rows in.
        rows.sort(null);
        return rows;
    }

    @Test
    void sumsPerOrgAndPeriodAndRejectsAnUnknownAggregate() {
        // SUM per org and period: org 7 in 11201 gives 9 + 6 = 15.
        assertEquals(List.of("7 11101 10", "7 11102 6", "7 11201 15", "8 11201 4"), rows(FAFIndex.aggregate("amount", entity, "SUM", "amount", GROUP)));
        // The calculation refuses MEDIAN with a KDBizException whose message names the aggregate.
        KDBizException error = assertThrows(KDBizException.class, () -> rows(FAFIndex.aggregate("amount", entity, "MEDIAN", "amount", GROUP)));
        assertEquals("不能处理的聚合方式: MEDIAN", error.getMessage());
    }

    @Test
    void aGroupWithoutAComparisonRowHasEmptyComparisonColumns() {
        FAFIndex index = FAFIndex.aggregate("amount", entity, "SUM", "amount", GROUP);
        index.addComparison("yoy", "period");
        // Only 7/11201 has a row one year earlier, 7/11101 with 10. It gets the prior 10 and the
        // rate (15 - 10) / 10 = 0.5, and every other group gets null in both added columns.
        assertEquals(List.of("7 11101 10 null null", "7 11102 6 null null", "7 11201 15 10 0.5", "8 11201 4 null null"), rows(index));
    }

    @Test
    void aFormulaCountsAMissingAggregateRowAsZero() {
        FAFIndex total = FAFIndex.aggregate("total", entity, "SUM", "amount", GROUP);
        // MAX over amounts above 5 gives 10, 6 and 9 for org 7. Org 8's only amount, 4, is
        // filtered out, which leaves org 8 no row.
        FAFIndex big = FAFIndex.aggregate("big", entity, "MAX", "amount", GROUP, new QFilter("amount", ">", 5));
        // total - big per group: 10 - 10 = 0, 6 - 6 = 0 and 15 - 9 = 6, and for org 8, whose big
        // row is missing, 4 - 0 = 4.
        assertEquals(List.of("7 11101 0", "7 11102 0", "7 11201 6", "8 11201 4"), rows(FAFIndex.formula("rest", "total - big", total, big)));
    }
}
