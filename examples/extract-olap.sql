-- Model 2001 (org, period, account mapped to cube CM01; amount and debitamt) with an EPM schema (711) and a consolidation
-- schema without sync mode (712), both read from the OLAP server. Members map by number (bd_period also to Year "FY" + year);
-- a measure is a ChangeType and Currency member pair; org 103 has no member in the cube.
insert into t_meta_entityobject (fid, fnumber) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two'), (103, 'ORG03', 'Org three');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fbegindate, fenddate) values
  (202401, '2024-01', 'Jan 2024', 2024, 1, 1, 1, '2024-01-01', '2024-01-31 23:59:59'),
  (202402, '2024-02', 'Feb 2024', 2024, 1, 2, 1, '2024-02-01', '2024-02-29 23:59:59');
insert into t_bd_accounttable (fid, fnumber) values (31, 'AT01');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable, fpltype) values (3101, '1001', 'Cash', 31, '1'), (3102, '6001', 'Revenue', 31, '0');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup, fsystemsource) values
  (11, 'org', 'Org', '1', 'bos_org', null, 0, '3'), (12, 'period', 'Period', '1', 'bd_period', 'periodtype', 1, '3'),
  (13, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 31, '3');
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype, fsystemsource) values (21, 'amount', 'Amount', '1', '3'), (22, 'debitamt', 'Debit', '1', '3');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (2001, 'M2001', 'Model 2001', 'faf_m2001', 'Model 2001 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (20011, 2001, 1, 11, '1'), (20012, 2001, 2, 12, '2'), (20013, 2001, 3, 13, '3');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (20021, 2001, 1, 21), (20022, 2001, 2, 22);
--! maketables 2001
insert into t_bcm_model (fid, fnumber, fname) values (81, 'CM01', 'Cube');
insert into t_bcm_dimension (fid, fnumber, fmodel) values (8102, 'Account', 81), (8104, 'Scenario', 81);
insert into t_faf_cmdimmapping (fid, fdimension, fcmmodel, fcmdimnumber) values (1, 11, 81, 'Entity'), (2, 12, 81, 'Period'), (3, 13, 81, 'Account');
insert into t_faf_cmmeasuremapping (fid, fmeasure, fcmmodel, fcmdimnumber, fcmmember) values
  (1, 21, 81, 'ChangeType', 'EndBal'), (2, 21, 81, 'Currency', 'CNY'), (3, 22, 81, 'ChangeType', 'DR'), (4, 22, 81, 'Currency', 'CNY');
-- EPM source: scenario Actual, accounts 1001 and 6001; consolidation source (not sync mode): scenario Budget.
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fsynctype, fparamsrc_tag) values
  (611, 'DS-EPM', '5', '0', '{"system":81}'), (612, 'DS-BCM', '4', '0', '{"system":81}');
insert into t_pa_datasourceconfig_entryentityfilterapi (fid, fparentid, fseq, fbcmdimension, ftextfilter_tag) values
  (6111, 611, 1, 8104, '{"members":[{"number":"Actual","scope":"10"}]}'),
  (6112, 611, 2, 8102, '{"members":[{"number":"1001","scope":"10"},{"number":"6001","scope":"10"}]}'),
  (6121, 612, 1, 8104, '{"members":[{"number":"Budget","scope":"10"}]}');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (711, 'S-EPM', 2001, 611, '1'), (712, 'S-BCM', 2001, 612, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension) values
  (7111, 711, 1, 11), (7112, 711, 2, 12), (7113, 711, 3, 13), (7121, 712, 1, 11), (7122, 712, 2, 12), (7123, 712, 3, 13);
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values
  (7114, 711, 1, 21, '1', 'amount'), (7115, 711, 2, 22, '1', 'debitamt'), (7124, 712, 1, 21, '1', 'amount');
-- Cells: USD, account 2202 and February are out of the EPM fetch of January.
insert into t_bcm_cell (fid, fmodel, fentity, faccount, fyear, fperiod, fscenario, fcurrency, fchangetype, famount) values
  (1, 81, 'ORG01', '1001', 'FY2024', '2024-01', 'Actual', 'CNY', 'EndBal', 500), (2, 81, 'ORG01', '1001', 'FY2024', '2024-01', 'Actual', 'CNY', 'DR', 120),
  (3, 81, 'ORG01', '6001', 'FY2024', '2024-01', 'Actual', 'CNY', 'EndBal', 300), (4, 81, 'ORG02', '6001', 'FY2024', '2024-01', 'Actual', 'CNY', 'EndBal', 80),
  (5, 81, 'ORG01', '6001', 'FY2024', '2024-01', 'Actual', 'USD', 'EndBal', 40), (6, 81, 'ORG01', '6001', 'FY2024', '2024-01', 'Budget', 'CNY', 'EndBal', 999),
  (7, 81, 'ORG01', '2202', 'FY2024', '2024-01', 'Actual', 'CNY', 'EndBal', 77), (8, 81, 'ORG01', '1001', 'FY2024', '2024-02', 'Actual', 'CNY', 'EndBal', 600);
