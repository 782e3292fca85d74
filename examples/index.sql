-- An analysis model (1101) with org, period and product dimensions and amount and cost measures; its summary
-- table holds two orgs over two years (org 102 has no row in 2023-02).
insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_org', 'bos_org', 'Organization'), ('bd_period', 'bd_period', 'Period');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype) values
  (202301, '2023-01', 2023, 1, 1, 1), (202302, '2023-02', 2023, 1, 2, 1), (202401, '2024-01', 2024, 1, 1, 1), (202402, '2024-02', 2024, 1, 2, 1);
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource) values
  (11, 'org', 'Org', '1', 'bos_org'), (12, 'period', 'Period', '3', 'bd_period'), (13, 'product', 'Product', '5', null);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (21, 'amount', 'Amount', '1'), (22, 'cost', 'Cost', '1');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (1101, 'M1101', 'Model 1101', 'faf_m1101', 'Model 1101 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (11011, 1101, 1, 11, '1'), (11012, 1101, 2, 12, '2'), (11013, 1101, 3, 13, ' ');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (11021, 1101, 1, 21), (11022, 1101, 2, 22);
--! maketables 1101
insert into t_faf_m1101 (fid, forg, fperiod, fproduct, famount, fcost, fcollectstatus) values
  (1, 101, 202301, 'A', 100, 60, '1'), (2, 101, 202301, 'B', 50, 20, '1'), (3, 102, 202301, 'A', 80, 50, '1'),
  (4, 101, 202302, 'A', 120, 70, '1'),
  (5, 101, 202401, 'A', 110, 66, '1'), (6, 101, 202401, 'B', 70, 30, '1'), (7, 102, 202401, 'A', 90, 40, '1'),
  (8, 101, 202402, 'A', 130, 80, '1'), (9, 102, 202402, 'A', 60, 30, '1');
