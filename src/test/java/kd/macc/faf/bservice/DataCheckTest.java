/*
 * Exercises the data-check rules of model 8001 through DataCheckRuleExecutor, and the mark-pass
 * row filter. A shared seed adds orgs, a period, two stored rows and three rules with their org
 * and condition entries. check clears the model's report rows, runs the given rules manually for
 * both orgs with messages on, and returns the report as org/rule/result/tips strings.
 */
package kd.macc.faf.bservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.db.DB;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.dataquery.func.DataDetailFilterFunction;
import kd.macc.faf.testdata.Seed;

/** Data checks of model 8001: rule 8101 (orgs 8201, 8202) amount < 0 error, amount > 1000 warning; rule 8102 (org 8201). */
class DataCheckTest {

    @BeforeAll
    static void seed() {
        // Row 1 of org 8201 has amount -5 and a blank tag. Row 2 of org 8202 has amount 2000 and
        // tag 81012, the id of rule 8101's second condition.
        String table = Seed.model(8001, true);
        // Rule 8103 gets no org or condition entries. Rule 8102's only condition names
        // nosuchfield, a field the model does not have.
        Seed.sql("merge into t_org_org (fid, fnumber, fname) key (fid) values (8201, 'O8201', 'Org 8201'), (8202, 'O8202', 'Org 8202')",
            "insert into t_bd_period (fid, fnumber) values (8301, 'P8301')",
            "insert into t_" + table + " (fid, forg, fperiod, famount, f_markpass_tag) values (1, 8201, 8301, -5, ' '), (2, 8202, 8301, 2000, '81012')",
            "insert into t_faf_datacheckrule (fid, fnumber, fmodel, frunmode, fenable) values (8101, 'R8101', 8001, '1', '1'), (8102, 'R8102', 8001, '1', '1'),"
                + " (8103, 'R8103', 8001, '1', '1')",
            "insert into t_faf_datacheckrule_orgentry (fid, fparentid, forg) values (81001, 8101, 8201), (81002, 8101, 8202), (81003, 8102, 8201)",
            "insert into t_faf_datacheckrule_conditionentry (fid, fparentid, fseq, fchecked, fcheckcondition_tag, fpromptmode, ftipstext) values"
                + " (81011, 8101, 1, '1', '{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"<\",\"value\":0}]}', '3', 'neg'),"
                + " (81012, 8101, 2, '1', '{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":1000}]}', '2', 'big'),"
                + " (81021, 8102, 1, '1', '{\"filterRow\":[{\"fieldName\":\"nosuchfield\",\"value\":0}]}', '2', 'bad')");
    }

    private static List<String> check(Long... rules) {
        // Earlier reports are cleared so that each call sees only its own run.
        Seed.sql("delete from t_faf_datacheckreport where fmodel = 8001");
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setModelPkvalue(8001L);
        params.setOrgList(List.of(8201L, 8202L));
        params.setPeriodList(List.of(8301L));
        params.setDataCheckRuleList(new ArrayList<>(List.of(rules)));
        params.setRunmode(DataCheckRunModeEnum.MANUAL.getCode());
        params.setSendMessage(true);
        DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
        // Each run must report success and reach progress 100 in ExecuteCache under its request
        // id.
        assertEquals("success", executor.execute().getCode());
        assertEquals(100, ExecuteCache.get(executor.getRequestId()).getProgress());
        return DB.queryRows("select fcheckorg, fcheckrule, fcheckresult, ftipstext from t_faf_datacheckreport where fmodel = 8001"
            + " order by fcheckorg, fcheckrule", List.of()).stream().map(row -> row[0] + "/" + row[1] + "/" + row[2] + "/" + row[3])
            .collect(Collectors.toList());
    }

    @Test
    void reportPerOrgAndAllowedRuleWithMessagesToTheCreator() {
        int sent = MessageCenterServiceHelper.getSentMessages().size();
        // With no rules given, org 8201 gets rule 8101 with result 3 and tip neg plus a full-width
        // semicolon, and rule 8102 with result 4 and no tip. Org 8202, whose amount-2000 row
        // carries tag 81012, gets rule 8101 with result 1. Rule 8103 gives no row.
        assertEquals(List.of("8201/8101/3/neg；", "8201/8102/4/", "8202/8101/1/"), check());
        // Three messages are expected for the three report rows, the first one addressed to user
        // id 1.
        assertEquals(sent + 3, MessageCenterServiceHelper.getSentMessages().size());
        assertEquals(List.of(1L), MessageCenterServiceHelper.getSentMessages().get(sent).getUserIds());
    }

    @Test
    void givenRulesNarrowTheAllowedOnes() {
        // Listing 8101 and 8103 leaves out 8102, and 8103 still gives no row.
        assertEquals(List.of("8201/8101/3/neg；", "8202/8101/1/"), check(8101L, 8103L));
    }

    @Test
    void markPassFilterKeepsRowsNotMarkedForTheCondition() {
        RowMeta meta = new RowMeta(new String[] {"id", "_markpass_tag"}, new DataType[] {DataType.LongType, DataType.StringType});
        // The function is built for condition id 81012. It keeps a row unless that id appears
        // among the comma-separated ids of the row's tag, so a blank tag or a different id passes.
        DataDetailFilterFunction function = new DataDetailFilterFunction(meta, 81012L);
        assertTrue(function.test(AbstractRow.of(meta, new Object[] {1L, " "})));
        assertTrue(function.test(AbstractRow.of(meta, new Object[] {1L, "81011"})));
        assertFalse(function.test(AbstractRow.of(meta, new Object[] {1L, "81011,81012"})));
    }
}
