-- An analysis model (1001) with an org and a period dimension and an amount measure, its tables, some rows
-- and period-lock rows.
insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_org', 'bos_org', 'Organization'), ('bd_period', 'bd_period', 'Period');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype) values
  (202401, '2024-01', 'Jan 2024', 2024, 1, 1, 1), (202402, '2024-02', 'Feb 2024', 2024, 1, 2, 1);
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource) values
  (11, 'org', 'Org', '1', 'bos_org'), (12, 'period', 'Period', '1', 'bd_period');
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (21, 'amount', 'Amount', '1');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (1001, 'M1001', 'Model 1001', 'faf_m1001', 'Model 1001 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (10011, 1001, 1, 11, '1'), (10012, 1001, 2, 12, '2');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (10021, 1001, 1, 21);
--! maketables 1001
insert into t_faf_m1001_d (fid, forg, fperiod, famount, fdimhash, fcollectstatus, fsummaryid) values
  (1, 101, 202401, 10, 'h1', '0', 11), (2, 102, 202401, 20, 'h2', '0', 12), (3, 101, 202402, 5, ' ', '0', 0);
insert into t_faf_m1001 (fid, forg, fperiod, famount, fdimhash, fcollectstatus) values
  (11, 101, 202401, 10, 'h1', '1'), (12, 102, 202401, 20, 'h2', '1');
insert into t_pa_accperiodlock (fid, fanalysismodelid, forg, fperiod) values (1, 1001, 101, 202401), (2, 1001, 102, 202401), (3, 9999, 101, 202401);
