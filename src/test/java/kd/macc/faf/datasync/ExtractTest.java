/*
 * Checks how one extraction pass turns each kind of source entity into rows of model 6001's detail
 * table: ledger vouchers, business vouchers, a temporary entity, ledger balances and inventory
 * balances. It also covers a date dimension on model 6002, plus data-source and dimension filters.
 * Shared metadata and the model's tables are seeded once in seed(). Each test then adds its source
 * rows, registers a data source and sync schema under one id through schema(), and compares the
 * strings extract() returns. The database persists across tests, so each test uses its own id
 * range and extract() clears the detail table first.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.testdata.Seed;
import kd.macc.faf.util.FAFTableUtil;

/** Extraction of each source type into model 6001's detail table (org, period, account, customer; amount, debitamt). */
class ExtractTest {

    /**
     * Runs once for the whole class. The flex property on f0001 and the two t_gl_assgrp rows let
     * tests resolve assist group 6511 or 6512 to customer 6401 or 6402.
     */
    @BeforeAll
    static void seed() {
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'),"
                + " ('bd_accountview', 'bd_accountview'), ('bd_customer', 'bd_customer'), ('gl_voucher', 'gl_voucher'),"
                + " ('ai_bizvoucher', 'ai_bizvoucher'), ('tmp_salesdata', 'tmp_salesdata'), ('gl_balance', 'gl_balance'), ('im_invbalance', 'im_invbalance')",
            "merge into t_org_org (fid, fnumber) key (fid) values (6101, 'O1'), (6102, 'O2')",
            "insert into t_bd_period (fid, fperiodyear, fperiodnumber, fperiodtype) values (6201, 2024, 1, 6), (6202, 2024, 2, 6)",
            "insert into t_bd_accounttable (fid) values (6301)",
            "insert into t_bd_accountview (fid, fnumber, faccounttable) values (6311, '1001', 6301), (6312, '6001', 6301)",
            "insert into t_bd_customer (fid, fnumber) values (6401, 'C1'), (6402, 'C2')",
            "insert into t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource, ftypefield, fgroup) values (6011, 'org', '1', 'bos_org', ' ', 0),"
                + " (6012, 'period', '1', 'bd_period', 'periodtype', 6), (6013, 'account', '1', 'bd_accountview', 'accounttable', 6301),"
                + " (6014, 'customer', '1', 'bd_customer', ' ', 0)",
            "insert into t_pa_measure (fid, fnumber, fmeasuretype) values (6021, 'amount', '1'), (6022, 'debitamt', '1')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (6001, 'M6001', 'faf_m6001', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values"
                + " (60011, 6001, 1, 6011, '1'), (60012, 6001, 2, 6012, '2'), (60013, 6001, 3, 6013, '3'), (60014, 6001, 4, 6014, ' ')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (60021, 6001, 1, 6021), (60022, 6001, 2, 6022)",
            "insert into t_bas_flexproperty (fid, fflexid, fflexfield, fvaluetype, fvaluesource) values (6501, 1, 'f0001', '1', 'bd_customer')",
            "insert into t_gl_assgrp (fid, fhg, ff0001) values (6511, 6511, 6401), (6512, 6512, 6402)");
        // Creates model 6001's detail table t_faf_m6001_d, which extract() clears and reads.
        FAFTableUtil.createOrDropTable(6001L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m6001", "data", Boolean.FALSE, false);
    }

    /**
     * Registers a data source and a sync schema under the same id, always against model 6001. Each
     * dims string supplies fdimension, fdimensionfield, fdimdefaultvalue, fdimconditionval_tag and
     * fmapfields, in that order. Each measures string supplies fmeasure, fselecttype,
     * fmeasurefield and fcondition_tag. The strings are concatenated straight into SQL, so they
     * must already be valid SQL literals.
     */
    private static void schema(long id, String type, String entity, String filter, String[] dims, String[] measures) {
        Seed.sql("insert into t_pa_datasourceconfig (fid, fdatasource_type, fentity_number, fentityfilter_tag) values (" + id + ", '" + type
                + "', '" + entity + "', '" + filter + "')",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (" + id + ", 6001, " + id + ", '1')");
        // Dimension entry ids are id*10+i, so for id 6801 the third entry (i=2) is 68012. Measure
        // entries start at id*10+5, which keeps the ids distinct as long as there are at most five
        // dimensions.
        for (int i = 0; i < dims.length; i++) {
            Seed.sql("insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield, fdimdefaultvalue,"
                + " fdimconditionval_tag, fmapfields) values (" + (id * 10 + i) + ", " + id + ", " + (i + 1) + ", " + dims[i] + ")");
        }
        for (int i = 0; i < measures.length; i++) {
            Seed.sql("insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield, fcondition_tag)"
                + " values (" + (id * 10 + 5 + i) + ", " + id + ", " + (i + 1) + ", " + measures[i] + ")");
        }
    }

    /** Extracts the schema for orgs 6101, 6102 and period 6201; the rows as "org/period/account/customer/amount/debitamt". */
    private static List<String> extract(long schemaId) {
        // Clears rows left by earlier tests so that only this schema's output is compared.
        Seed.sql("delete from t_faf_m6001_d");
        // The scope is orgs 6101 and 6102 and period 6201; rows of other periods, such as 6202,
        // are left out.
        DataExtractingDTO dto = new DataExtractingDTO(Set.of(6101L, 6102L), TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Set.of(6201L), "org", "period");
        AlgoXExecutor executor = new AlgoXExecutor(BusinessDataServiceHelper.loadSingle(6001L, "pa_analysismodel"), dto);
        // Runs the schema, then commits each job session before the detail table is read.
        executor.exec(BusinessDataServiceHelper.loadSingle(schemaId, "pa_syncdataschema"));
        executor.getSessions().forEach(JobSession::commit);
        // Rows are sorted by famount so their order is fixed. Numbers lose trailing zeros, nulls
        // print as null, and the values are joined with slashes.
        return DB.queryRows("select forg, fperiod, faccount, fcustomer, famount, fdebitamt from t_faf_m6001_d order by famount", List.of()).stream()
            .map(row -> java.util.Arrays.stream(row).map(v -> v instanceof java.math.BigDecimal
                ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.joining("/")))
            .collect(Collectors.toList());
    }

    /**
     * Prefixes for dims entries that map the org and period dimensions straight from same-named
     * source fields, with no default, condition or mapped field.
     */
    private static final String ORG = "6011, 'org', ' ', ' ', ' '";
    private static final String PERIOD = "6012, 'period', ' ', ' ', ' '";

    @Test
    void voucherEntriesWithFlexCustomerAndConditionMeasure() {
        // V2 is in period 6202, outside the extraction scope, so its entry 66021 must not appear.
        Seed.sql("insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (6601, 'V1', 6101, 6201), (6602, 'V2', 6102, 6202)",
            "insert into t_gl_voucher_entries (fid, fparentid, faccount, fassgrp, fdebitlocal, fcreditlocal) values"
                + " (66011, 6601, 6312, 6511, 0, 100), (66012, 6601, 6311, 6512, 100, 0), (66021, 6602, 6312, 6511, 0, 7)");
        // Customer comes from the f0001 flex field of each entry's assist group. debitamt is a
        // select-type 3 measure that takes debitlocal only where the account number is 1001.
        schema(6601, "2", "gl_voucher", " ", new String[] {ORG, PERIOD, "6013, 'entries.account', ' ', ' ', ' '", "6014, 'entries.assgrp_f0001', ' ', ' ', ' '"},
            new String[] {"6021, '1', 'entries.creditlocal', ' '", "6022, '3', ' ', '{\"filter\":{\"filterRow\":[{\"fieldName\":"
                + "\"entries.account.number\",\"value\":\"1001\"}]},\"measure\":\"entries.debitlocal\"}'"});
        // Traced: entry 66012 has account 6311 (number 1001) and group 6512, giving customer 6402,
        // creditlocal 0 and debitlocal 100. Entry 66011 has account 6312, group 6511, customer
        // 6401 and creditlocal 100. Its account fails the condition, so its debitamt is null.
        assertEquals(List.of("6101/6201/6311/6402/0/100", "6101/6201/6312/6401/100/null"), extract(6601));
    }

    @Test
    void bizVoucherSubEntryFlexValue() {
        // The asst-act type row ties flex field f0001 to bd_customer, so each subentry's stored
        // text 6401 or 6402 becomes a customer id.
        Seed.sql("insert into t_ai_asstacttype (fid, fflexfiled, fdatatype, fvaluesource) values (6701, 'f0001', '1', 'bd_customer')",
            "insert into t_ai_bizvoucher (fid, forg, fperiod) values (6701, 6101, 6201)",
            "insert into t_ai_bizvoucher_entryentity (fid, fparentid, faccount, famount) values (67011, 6701, 6312, 30), (67012, 6701, 6312, 40)",
            "insert into t_ai_bizvoucher_entryentity_subentryentity (fid, fparentid, fflexfield, fvalue) values (670111, 67011, 'f0001', '6401'),"
                + " (670121, 67012, 'f0001', '6402')");
        // dim_f0001 selects the subentry value for flex field f0001 instead of a field path.
        schema(6701, "3", "ai_bizvoucher", " ", new String[] {ORG, PERIOD, "6013, 'entryentity.account', ' ', ' ', ' '", "6014, 'dim_f0001', ' ', ' ', ' '"},
            new String[] {"6021, '1', 'entryentity.amount', ' '"});
        // Each entry keeps its own subentry's customer: 30 goes with 6401 and 40 with 6402.
        assertEquals(List.of("6101/6201/6312/6401/30/null", "6101/6201/6312/6402/40/null"), extract(6701));
    }

    @Test
    void temporaryTableAccountMappedFromTheCustomerAfterItIsFilled() {
        // Only org 6102 has sales data here. The source has no account field, so the account must
        // come from the value map.
        Seed.sql("insert into t_tmp_salesdata (fid, forg, fperiod) values (6801, 6102, 6201)",
            "insert into t_tmp_salesdata_salesentry (fid, fparentid, fcustomer, famount) values (68011, 6801, 6401, 20), (68012, 6801, 6402, 45)");
        // The account dimension has no source field and names customer in fmapfields, so its value
        // is looked up from the customer value of the same line.
        schema(6801, "1", "tmp_salesdata", " ", new String[] {ORG, PERIOD, "6013, ' ', ' ', ' ', 'customer'", "6014, 'salesentry.customer', ' ', ' ', ' '"},
            new String[] {"6021, '1', 'salesentry.amount', ' '"});
        // This runs after schema() because parent 68012 is the account dimension entry that
        // schema() creates (6801*10+2). It maps customer 6401 to account 6312 and customer 6402 to
        // account 6311.
        Seed.sql("insert into t_pa_syncdataschema_dimensionmapentry_valuemapentry (fid, fparentid, fsourcevalue, ftargetvalue) values"
            + " (68021, 68012, '6401', '6312'), (68022, 68012, '6402', '6311')");
        // 20 lands on account 6312 and 45 on account 6311, matching the customer each line
        // carries.
        assertEquals(List.of("6102/6201/6312/6401/20/null", "6102/6201/6311/6402/45/null"), extract(6801));
    }

    @Test
    void glBalanceWithAccountViewConditionAndDefaultCustomer() {
        // Balance 6903 is in period 6202 and falls outside the scope.
        Seed.sql("insert into t_gl_balance (fid, forg, fperiod, faccount, fdebitlocal, fendlocal) values (6901, 6101, 6201, 6311, 100, 500),"
            + " (6902, 6101, 6201, 6312, 0, -300), (6903, 6102, 6202, 6312, 0, -10)");
        // Customer has no source field but a default of 6402, so every row gets it. debitamt again
        // takes debitlocal only for account number 1001.
        schema(6901, "6", "gl_balance", " ", new String[] {ORG, PERIOD, "6013, 'account', ' ', ' ', ' '", "6014, ' ', '6402', ' ', ' '"},
            new String[] {"6021, '1', 'endlocal', ' '", "6022, '3', ' ', '{\"filter\":{\"filterRow\":[{\"fieldName\":\"account.number\","
                + "\"value\":\"1001\"}]},\"measure\":\"debitlocal\"}'"});
        // Sorted by amount, 6902 (account 6312, end -300) comes first with a null debitamt. 6901
        // (account 6311, end 500) takes debitlocal 100.
        assertEquals(List.of("6101/6201/6312/6402/-300/null", "6101/6201/6311/6402/500/100"), extract(6901));
    }

    @Test
    void inventoryBalanceCarriedFromAnEarlierPeriodCounts() {
        // Inventory rows store a start and an end period as year-month numbers. Row 7001 runs from
        // 202312 to 202412, row 7002 covers only 202401, and row 7003 covers only 202311.
        Seed.sql("insert into t_im_invbalance (fid, forg, fperiod, fendperiod, famount_bal, fqty_in) values (7001, 6101, 202312, 202412, 800, 5),"
            + " (7002, 6101, 202401, 202401, 60, 6), (7003, 6101, 202311, 202311, 99, 9)");
        // Only org is mapped; the period dimension has no entry in this schema.
        schema(7001, "7", "im_invbalance", " ", new String[] {ORG}, new String[] {"6021, '1', 'amount_bal', ' '", "6022, '1', 'qty_in', ' '"});
        // Both rows in range land in period 6201 with account and customer 0. Row 7002 keeps
        // amount 60 and qty_in 6. Row 7001, carried from 202312, keeps its balance of 800 but gets
        // qty_in 0. Row 7003, which ended in 202311, is absent.
        assertEquals(List.of("6101/6201/0/0/60/6", "6101/6201/0/0/800/0"), extract(7001));
    }

    @Test
    void dateDimensionKeepsTheSourceDate() {
        // Built by hand instead of through schema(), which always targets model 6001. Model 6002
        // adds dimension 6015 of type 6, mapped from the voucher's bizdate.
        Seed.sql("insert into t_pa_dimension (fid, fnumber, fdimensiontype) values (6015, 'bizdate', '6')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (6002, 'M6002', 'faf_m6002', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values"
                + " (60031, 6002, 1, 6011, '1'), (60032, 6002, 2, 6012, '2'), (60033, 6002, 3, 6015, ' ')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (60034, 6002, 1, 6021)",
            "insert into t_ai_bizvoucher (fid, forg, fperiod, fbizdate) values (7201, 6101, 6202, '2024-01-15 00:00:00')",
            "insert into t_ai_bizvoucher_entryentity (fid, fparentid, famount) values (72011, 7201, 30)",
            "insert into t_pa_datasourceconfig (fid, fdatasource_type, fentity_number, fentityfilter_tag) values (7201, '3', 'ai_bizvoucher', ' ')",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (7201, 6002, 7201, '1')",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values"
                + " (72010, 7201, 1, 6011, 'org'), (72011, 7201, 2, 6012, 'period'), (72012, 7201, 3, 6015, 'bizdate')",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values"
                + " (72015, 7201, 1, 6021, '1', 'entryentity.amount')");
        // Model 6002's tables must exist before anything is extracted into it.
        FAFTableUtil.createOrDropTable(6002L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m6002", "data", Boolean.FALSE, false);
        AlgoXExecutor executor = new AlgoXExecutor(BusinessDataServiceHelper.loadSingle(6002L, "pa_analysismodel"),
            new DataExtractingDTO(Set.of(6101L), TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Set.of(6202L), "org", "period"));
        executor.exec(BusinessDataServiceHelper.loadSingle(7201L, "pa_syncdataschema"));
        executor.getSessions().forEach(JobSession::commit);
        // The date is read back unchanged, in the text form a JDBC timestamp prints, with a
        // trailing .0.
        assertEquals("2024-01-15 00:00:00.0", String.valueOf(DB.queryRows("select fbizdate from t_faf_m6002_d", List.of()).get(0)[0]));
    }

    @Test
    void dataSourceFilterDropsRowsAndDimensionConditionClearsTheValue() {
        // Voucher K2 is in scope by org and period, so only the data-source filter can exclude it.
        // These entries set no debitlocal.
        Seed.sql("insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (7101, 'K1', 6101, 6201), (7102, 'K2', 6102, 6201)",
            "insert into t_gl_voucher_entries (fid, fparentid, faccount, fassgrp, fcreditlocal) values (71011, 7101, 6312, 6511, 11),"
                + " (71012, 7101, 6311, 6512, 12), (71021, 7102, 6312, 6511, 13)");
        // The data-source filter keeps only bill number K1. The customer dimension has a condition
        // that keeps the assist-group customer only where the account number is 6001.
        schema(7101, "2", "gl_voucher", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"in\",\"value\":[\"K1\"]}]}",
            new String[] {ORG, PERIOD, "6013, 'entries.account', ' ', ' ', ' '", "6014, 'entries.assgrp_f0001', ' ', '{\"filterRow\":"
                + "[{\"fieldName\":\"account.number\",\"value\":\"6001\"}]}', ' '"}, new String[] {"6021, '1', 'entries.creditlocal', ' '"});
        // K2's entry 71021 is gone. Entry 71011 (account 6312, number 6001) keeps customer 6401.
        // Entry 71012 (account 6311, number 1001) fails the condition: its customer becomes 0,
        // while its row and its amount of 12 remain.
        assertEquals(List.of("6101/6201/6312/6401/11/null", "6101/6201/6311/0/12/null"), extract(7101));
    }
}
