/*
 * Seeds an analysis model whose org, period and account dimensions and two measures are mapped to
 * a consolidation model's Entity, Period, Account and ChangeType members, then runs one extraction
 * through AlgoXExecutor and reads the detail table. The seed data goes in first and the model's
 * tables are created. The executor then runs the schema, and its job sessions are committed before
 * the rows are queried. A second run, after the scenario filter is blanked, checks that extraction
 * refuses to start without a member range for that dimension.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.testdata.Seed;
import kd.macc.faf.util.FAFTableUtil;

class BcmSyncTest {

    @Test
    void bcmCellsBecomeDetailRowsWithMemberIdsAndOneColumnPerMeasure() {
        // Cells carry member numbers: entity E6601, account A1 and period 2024-01 must resolve to
        // org 6601, account 6641 and period 6631 through the number columns seeded here. The
        // fourth cell is the only one in scenario Budget, and filter entry 6681 admits only
        // Actual, so that cell must not reach the detail table.
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), "
                + "('bd_accountview', 'bd_accountview')",
            "insert into t_org_org (fid, fnumber) values (6601, 'E6601'), (6602, 'E6602')",
            "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodtype) values (6631, '2024-01', 2024, 66)",
            "insert into t_bd_accountview (fid, fnumber, faccounttable) values (6641, 'A1', 66), (6642, 'A2', 66)",
            "insert into t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource, ftypefield, fgroup, fsystemsource) values "
                + "(6611, 'org', '1', 'bos_org', null, 0, '2'), (6612, 'period', '1', 'bd_period', 'periodtype', 66, '2'), "
                + "(6613, 'account', '1', 'bd_accountview', 'accounttable', 66, '2')",
            "insert into t_pa_measure (fid, fnumber, fmeasuretype, fsystemsource) values (6621, 'bcmend', '1', '2'), (6622, 'bcmdr', '1', '2')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (6600, 'M6600', 'faf_m6600', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values "
                + "(6601, 6600, 1, 6611, '1'), (6602, 6600, 2, 6612, '2'), (6603, 6600, 3, 6613, '3')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (6604, 6600, 1, 6621), (6605, 6600, 2, 6622)",
            "insert into t_bcm_model (fid, fnumber) values (6650, 'CM6650')",
            "insert into t_bcm_dimension (fid, fnumber) values (6651, 'Scenario')",
            "insert into t_faf_cmdimmapping (fid, fdimension, fcmmodel, fcmdimnumber) values "
                + "(6661, 6611, 6650, 'Entity'), (6662, 6612, 6650, 'Period'), (6663, 6613, 6650, 'Account')",
            "insert into t_faf_cmmeasuremapping (fid, fmeasure, fcmmodel, fcmdimnumber, fcmmember) values "
                + "(6671, 6621, 6650, 'ChangeType', 'EndBal'), (6672, 6622, 6650, 'ChangeType', 'DR')",
            "insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fsynctype, fparamsrc_tag) values "
                + "(6680, 'DS6680', '4', '1', '{\"system\":6650}')",
            "insert into t_pa_datasourceconfig_entryentityfilterapi (fid, fparentid, fseq, fbcmdimension, ftextfilter_tag) values "
                + "(6681, 6680, 1, 6651, '{\"members\":[{\"number\":\"Actual\",\"scope\":\"10\"}]}')",
            "insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource) values (6690, 'S6690', 6600, 6680)",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension) values "
                + "(6691, 6690, 1, 6611), (6692, 6690, 2, 6612), (6693, 6690, 3, 6613)",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values "
                + "(6694, 6690, 1, 6621, '1', 'bcmend'), (6695, 6690, 2, 6622, '1', 'bcmdr')",
            "insert into t_bcm_cell (fid, fmodel, fentity, faccount, fyear, fperiod, fscenario, fchangetype, famount) values "
                + "(6601, 6650, 'E6601', 'A1', 'FY2024', '2024-01', 'Actual', 'EndBal', 500), "
                + "(6602, 6650, 'E6601', 'A1', 'FY2024', '2024-01', 'Actual', 'DR', 120), "
                + "(6603, 6650, 'E6602', 'A2', 'FY2024', '2024-01', 'Actual', 'EndBal', 80), "
                + "(6604, 6650, 'E6601', 'A1', 'FY2024', '2024-01', 'Budget', 'EndBal', 9)");
        // Creates the model's storage so that the detail table t_faf_m6600_d queried below exists
        // before the executor writes to it.
        FAFTableUtil.createOrDropTable(6600L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m6600", "data", Boolean.FALSE, false);

        // The scope covers orgs 6601 and 6602 and period 6631, which takes in every Actual cell.
        AlgoXExecutor executor = new AlgoXExecutor(BusinessDataServiceHelper.loadSingle(6600L, "pa_analysismodel"),
            new DataExtractingDTO(Set.of(6601L, 6602L), TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Set.of(6631L), "org", "period"));
        executor.exec(BusinessDataServiceHelper.loadSingle(6690L, "pa_syncdataschema"));
        // The query below reads the table only after every session the executor returned has been
        // committed.
        executor.getSessions().forEach(JobSession::commit);

        // Each row becomes a space-joined string. BigDecimal values drop trailing zeros, so 500.00
        // reads as 500, and SQL nulls print as null through String.valueOf.
        List<String> rows = DB.queryRows("select forg, fperiod, faccount, fbcmend, fbcmdr, fsourceformid from t_faf_m6600_d order by forg", List.of())
            .stream().map(row -> Arrays.stream(row).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                : String.valueOf(v)).collect(Collectors.joining(" "))).collect(Collectors.toList());
        // Traced: E6601/A1 has EndBal 500 and DR 120, which merge into one row with one column per
        // measure. E6602/A2 has only EndBal 80, so its bcmdr stays null. The Budget cell of 9 is
        // absent, and every row is tagged with source form bcm.
        assertEquals(List.of("6601 6631 6641 500 120 bcm", "6602 6631 6642 80 null bcm"), rows);

        // Empties the scenario member range of the data source's filter entry to drive the error
        // path.
        Seed.sql("update t_pa_datasourceconfig_entryentityfilterapi set ftextfilter_tag = '' where fid = 6681");
        KDBizException e = assertThrows(KDBizException.class, () -> new AlgoXExecutor(BusinessDataServiceHelper.loadSingle(6600L,
            "pa_analysismodel"), new DataExtractingDTO(Set.of(6601L), TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Set.of(6631L), "org", "period"))
            .exec(BusinessDataServiceHelper.loadSingle(6690L, "pa_syncdataschema")));
        // The message names the data source by its number DS6680 and asks for the fetch range of
        // the scenario dimension.
        assertEquals("数据源（DS6680）请输入情景维度的取数范围。", e.getMessage());
    }
}
