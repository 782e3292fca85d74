/*
 * Seeds a model with org, period and account dimensions and two measures, mapped to a cube model.
 * The cube's Entity, Period and Account dimensions and its ChangeType members EndBal and DR hold
 * the numbers, read through a sync schema whose data source type is 5. One test runs AlgoXExecutor
 * on that schema and checks the detail rows written. The other checks that
 * OlapMultipleSplitSQLBuilder, splitting one query by Entity, reads the same rows as the whole
 * query. Cube members are matched to base data by number, so E10101, 2024-01 and A1 become org
 * 10101, period 10201 and account 10301.
 */
package kd.macc.faf.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.testdata.Seed;
import kd.macc.faf.util.FAFTableUtil;

class OlapExtractTest {

    @BeforeAll
    static void seed() {
        // The cell for E10102 in 2024-02 lies outside the requested period 10201, and org 10103
        // has no cells, so neither yields a row.
        Seed.sql("merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), "
                + "('bd_accountview', 'bd_accountview')",
            "insert into t_org_org (fid, fnumber) values (10101, 'E10101'), (10102, 'E10102'), (10103, 'E10103')",
            "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodtype) values (10201, '2024-01', 2024, 100)",
            "insert into t_bd_accountview (fid, fnumber, faccounttable) values (10301, 'A1', 100), (10302, 'A2', 100)",
            "insert into t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource, ftypefield, fgroup) values "
                + "(10011, 'org', '1', 'bos_org', null, 0), (10012, 'period', '1', 'bd_period', 'periodtype', 100), "
                + "(10013, 'account', '1', 'bd_accountview', 'accounttable', 100)",
            "insert into t_pa_measure (fid, fnumber, fmeasuretype) values (10021, 'olapend', '1'), (10022, 'olapdr', '1')",
            "insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (10001, 'M10001', 'faf_m10001', '1')",
            "insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values "
                + "(10001, 10001, 1, 10011, '1'), (10002, 10001, 2, 10012, '2'), (10003, 10001, 3, 10013, '3')",
            "insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (10004, 10001, 1, 10021), (10005, 10001, 2, 10022)",
            "insert into t_bcm_model (fid, fnumber) values (10050, 'CM10050')",
            "insert into t_faf_cmdimmapping (fid, fdimension, fcmmodel, fcmdimnumber) values "
                + "(10061, 10011, 10050, 'Entity'), (10062, 10012, 10050, 'Period'), (10063, 10013, 10050, 'Account')",
            "insert into t_faf_cmmeasuremapping (fid, fmeasure, fcmmodel, fcmdimnumber, fcmmember) values "
                + "(10071, 10021, 10050, 'ChangeType', 'EndBal'), (10072, 10022, 10050, 'ChangeType', 'DR')",
            "insert into t_pa_datasourceconfig (fid, fdatasource_type, fparamsrc_tag) values (10080, '5', '{\"system\":10050}')",
            "insert into t_pa_syncdataschema (fid, fanalysismodel, fdatasource, fenable) values (10090, 10001, 10080, '1')",
            "insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension) values "
                + "(10091, 10090, 1, 10011), (10092, 10090, 2, 10012), (10093, 10090, 3, 10013)",
            "insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure) values (10094, 10090, 1, 10021), (10095, 10090, 2, 10022)",
            "insert into t_bcm_cell (fid, fmodel, fentity, faccount, fyear, fperiod, fchangetype, famount) values "
                + "(10001, 10050, 'E10101', 'A1', 'FY2024', '2024-01', 'EndBal', 500), (10002, 10050, 'E10101', 'A1', 'FY2024', '2024-01', 'DR', 120), "
                + "(10003, 10050, 'E10102', 'A2', 'FY2024', '2024-01', 'EndBal', 80), (10004, 10050, 'E10102', 'A2', 'FY2024', '2024-02', 'EndBal', 9)");
        // Creates the model's tables before any test writes detail rows into t_faf_m10001_d.
        FAFTableUtil.createOrDropTable(10001L, FAFWorkTaskTypeEnum.Create_Table_Task, "faf_m10001", "data", Boolean.FALSE, false);
    }

    @Test
    void epmSchemaExtractsCubeCellsIntoDetailRows() {
        // Asks for three orgs and period 10201; 10103 gets no row because it has no cells.
        AlgoXExecutor executor = new AlgoXExecutor(BusinessDataServiceHelper.loadSingle(10001L, "pa_analysismodel"),
            new DataExtractingDTO(Set.of(10101L, 10102L, 10103L), TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Set.of(10201L), "org", "period"));
        executor.exec(BusinessDataServiceHelper.loadSingle(10090L, "pa_syncdataschema"));
        // Commits every session the executor opened before the table is read.
        executor.getSessions().forEach(JobSession::commit);
        // E10101's EndBal 500 and DR 120 land in one row. E10102 has only EndBal 80, so its olapdr
        // is null, and each row is marked epm as its source.
        assertEquals(List.of("[10101, 10201, 10301, 500, 120, epm]", "[10102, 10201, 10302, 80, null, epm]"),
            rows(DB.queryRows("select forg, fperiod, faccount, folapend, folapdr, fsourceformid from t_faf_m10001_d order by forg", List.of())));
    }

    @Test
    void splitQueriesTogetherReadTheWholeQuery() {
        // The same schema, limited to orgs 10101 and 10102 and period 10201.
        OlapDataExtractingDTO dto = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(10090L, Set.of(10101L, 10102L), Set.of(10201L));
        dto.buildExtractingValues();
        // The first builder from the check is the whole query that the split is compared with.
        OlapSQLBuilder whole = FAFOlapDataProcessTask.getInstance().validateDimMembersAndGetSQlBuilder(dto).next();
        List<Object[]> split = new ArrayList<>();
        int queries = 0;
        // Splitting by Entity with 1 per part gives one query per requested org, 2 in all; queries
        // counts the parts.
        for (OlapMultipleSplitSQLBuilder parts = new OlapMultipleSplitSQLBuilder(whole, "Entity", 1); parts.hasNext(); queries++) {
            split.addAll(parts.next().read());
        }
        assertEquals(2, queries);
        // Three cells in all: E10101's EndBal and DR, and E10102's EndBal for 2024-01.
        assertEquals(3, split.size());
        assertEquals(rows(whole.read()), rows(split));
    }

    private static List<String> rows(List<Object[]> rows) {
        // Numbers are cut to intValue so that 500 and 500.00 compare equal. Each row becomes its
        // list text and the rows are sorted, so the read order doesn't matter.
        return rows.stream().map(row -> Arrays.stream(row).map(v -> v instanceof Number ? String.valueOf(((Number) v).intValue()) : String.valueOf(v))
            .collect(Collectors.toList()).toString()).sorted().collect(Collectors.toList());
    }
}
