-- Model 7001 (org, period, account; amount and the year-to-date ytdamount over bd_period, scope periodyear) with
-- detail rows for Jan and Feb 2024; summary-more.sql holds Jan rows that arrive later.
merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview');
insert into t_org_org (fid, fnumber, fname) values (7101, 'ORG71', 'Org one'), (7102, 'ORG72', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fisadjustperiod) values
  (7201, '2023-12', 'Dec 2023', 2023, 4, 12, 7, '0'), (7202, '2024-01', 'Jan 2024', 2024, 1, 1, 7, '0'),
  (7203, '2024-02', 'Feb 2024', 2024, 1, 2, 7, '0');
insert into t_bd_accounttable (fid, fnumber) values (7301, 'AT71');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable, fpltype) values (7311, '1001', 'Cash', 7301, '1'), (7312, '6001', 'Revenue', 7301, '1');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup) values
  (7011, 'org', 'Org', '1', 'bos_org', ' ', 0), (7012, 'period', 'Period', '1', 'bd_period', 'periodtype', 7),
  (7013, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 7301);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype, fmeasure, fdimension, fdimensionattrnb) values
  (7021, 'amount', 'Amount', '1', 0, 0, ' '), (7022, 'ytdamount', 'Year to date', '2', 7021, 7012, 'periodyear');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (7001, 'M7001', 'Model 7001', 'faf_m7001', 'Model 7001 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (70011, 7001, 1, 7011, '1'), (70012, 7001, 2, 7012, '2'), (70013, 7001, 3, 7013, '3');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (70021, 7001, 1, 7021), (70022, 7001, 2, 7022);
--! maketables 7001
insert into t_faf_m7001_d (fid, forg, fperiod, faccount, famount, fdimhash, foperationstatus, fcollectstatus, fsummaryid) values
  (7401, 7101, 7202, 7311, 60, ' ', '0', '0', 0), (7402, 7101, 7202, 7311, 40, ' ', '0', '0', 0), (7403, 7101, 7202, 7312, 50, ' ', '0', '0', 0),
  (7404, 7102, 7202, 7311, 30, ' ', '0', '0', 0), (7405, 7101, 7203, 7311, 10, ' ', '0', '0', 0), (7406, 7102, 7203, 7311, 5, ' ', '0', '0', 0);
