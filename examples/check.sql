-- Model 1001 (org, period, amount) with summary rows, and two check rules: rule R1 (orgs 101, 102) with the
-- conditions "amount < 0" (error) and "amount > 1000" (warning), rule R2 (org 101 only) with "amount = 0".
merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period');
merge into t_org_org (fid, fnumber, fname) key (fid) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
merge into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fperiodtype) key (fid) values (202401, '2024-01', 'Jan 2024', 2024, 1, 1);
merge into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource) key (fid) values
  (11, 'org', 'Org', '1', 'bos_org'), (12, 'period', 'Period', '1', 'bd_period');
merge into t_pa_measure (fid, fnumber, fname, fmeasuretype) key (fid) values (21, 'amount', 'Amount', '1');
merge into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) key (fid) values (1001, 'M1001', 'Model 1001', 'faf_m1001', 'data', '1');
merge into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) key (fid) values (10011, 1001, 1, 11, '1'), (10012, 1001, 2, 12, '2');
merge into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) key (fid) values (10021, 1001, 1, 21);
--! maketables 1001
-- Org 101 has a negative amount; org 102's amount over 1000 is marked passed for condition 8012.
merge into t_faf_m1001 (fid, forg, fperiod, famount, fcollectstatus) key (fid) values (11, 101, 202401, -5, '1'), (12, 101, 202401, 30, '1');
merge into t_faf_m1001 (fid, forg, fperiod, famount, fcollectstatus, f_markpass_tag) key (fid) values (13, 102, 202401, 2000, '1', '8012');
merge into t_faf_datacheckrule (fid, fnumber, fmodel, frunmode, fenable) key (fid) values (801, 'R1', 1001, '1,2', '1'), (802, 'R2', 1001, '1', '1');
merge into t_faf_datacheckrule_orgentry (fid, fparentid, fseq, forg) key (fid) values (8001, 801, 1, 101), (8002, 801, 2, 102), (8003, 802, 1, 101);
merge into t_faf_datacheckrule_conditionentry (fid, fparentid, fseq, fchecked, fcheckconditiondesc, fcheckcondition_tag, fpromptmode, ftipstext) key (fid) values
  (8011, 801, 1, '1', 'amount < 0', '{"filterRow":[{"fieldName":"amount","compareType":"<","value":0}]}', '3', 'Negative amount'),
  (8012, 801, 2, '1', 'amount > 1000', '{"filterRow":[{"fieldName":"amount","compareType":">","value":1000}]}', '2', 'Large amount'),
  (8021, 802, 1, '1', 'amount = 0', '{"filterRow":[{"fieldName":"amount","compareType":"=","value":0}]}', '2', 'Zero amount');
