-- Model 2001 (org, period, account, customer; amount, debitamt) with two enabled sync schemas, a voucher (701)
-- and a ledger balance (704), for orgs 101 and 102 and periods 2024-01 and 2024-02; a data check rule run after
-- the fetch; old rows of the scope; a closed period (2024-03); an unfinished task of org 103; and models for
-- the error paths: 2002 without schemas, 2003 disabled, 2004 with a failing schema.
insert into t_meta_entityobject (fid, fnumber) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview'),
  ('bd_customer', 'bd_customer'), ('gl_voucher', 'gl_voucher'), ('ai_bizvoucher', 'ai_bizvoucher'), ('tmp_salesdata', 'tmp_salesdata'),
  ('gl_balance', 'gl_balance'), ('im_invbalance', 'im_invbalance');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two'), (103, 'ORG03', 'Org three');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fbegindate, fenddate) values
  (202401, '2024-01', 'Jan 2024', 2024, 1, 1, 1, '2024-01-01', '2024-01-31 23:59:59'),
  (202402, '2024-02', 'Feb 2024', 2024, 1, 2, 1, '2024-02-01', '2024-02-29 23:59:59'),
  (202403, '2024-03', 'Mar 2024', 2024, 1, 3, 1, '2024-03-01', '2024-03-31 23:59:59');
insert into t_bd_accounttable (fid, fnumber) values (31, 'AT01');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable, fpltype) values (3101, '1001', 'Cash', 31, '1'), (3102, '6001', 'Revenue', 31, '0');
insert into t_bd_customer (fid, fnumber, fname) values (4101, 'C01', 'Customer one'), (4102, 'C02', 'Customer two');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup) values
  (11, 'org', 'Org', '1', 'bos_org', ' ', 0), (12, 'period', 'Period', '1', 'bd_period', 'periodtype', 1),
  (13, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 31), (14, 'customer', 'Customer', '1', 'bd_customer', ' ', 0);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (21, 'amount', 'Amount', '1'), (22, 'debitamt', 'Debit', '1');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (2001, 'M2001', 'Model 2001', 'faf_m2001', 'Model 2001 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (20011, 2001, 1, 11, '1'), (20012, 2001, 2, 12, '2'), (20013, 2001, 3, 13, '3'), (20014, 2001, 4, 14, ' ');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (20021, 2001, 1, 21), (20022, 2001, 2, 22);
--! maketables 2001
insert into t_faf_m2001_d (fid, forg, fperiod, famount) values (1, 101, 202401, 999), (2, 101, 202312, 7);
insert into t_faf_m2001 (fid, forg, fperiod, famount) values (11, 101, 202401, 999);
insert into t_bas_flexproperty (fid, fflexid, fnumber, fname, fflexfield, fvaluetype, fvaluesource) values (1, 1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_gl_assgrp (fid, fhg, ff0001) values (9001, 9001, 4101), (9002, 9002, 4102);
insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (5001, 'V001', 101, 202401), (5002, 'V002', 102, 202401), (5003, 'V003', 101, 202402), (5004, 'V004', 102, 202402);
insert into t_gl_voucher_entries (fid, fparentid, fseq, faccount, fassgrp, fdebitlocal, fcreditlocal) values
  (50011, 5001, 1, 3102, 9001, 0, 100), (50012, 5001, 2, 3101, 9002, 100, 0), (50021, 5002, 1, 3102, 9002, 0, 50),
  (50031, 5003, 1, 3102, 9001, 0, 70), (50041, 5004, 1, 3102, 9002, 0, 20);
insert into t_gl_balance (fid, forg, fperiod, faccount, fdebitlocal, fcreditlocal, fendlocal) values
  (5301, 101, 202401, 3101, 100, 0, 500), (5302, 102, 202402, 3102, 0, 10, -10);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (601, 'DS-VOUCHER', '2', 'gl_voucher'), (604, 'DS-GLBALANCE', '6', 'gl_balance');
insert into t_pa_syncdataschema (fid, fnumber, fname, fanalysismodel, fdatasource, fenable) values (701, 'S-VOUCHER', 'Vouchers', 2001, 601, '1'), (704, 'S-GLBALANCE', 'Balances', 2001, 604, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values
  (7011, 701, 1, 11, 'org'), (7012, 701, 2, 12, 'period'), (7013, 701, 3, 13, 'entries.account'), (7014, 701, 4, 14, 'entries.assgrp_f0001'),
  (7041, 704, 1, 11, 'org'), (7042, 704, 2, 12, 'period'), (7043, 704, 3, 13, 'account');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values
  (7015, 701, 1, 21, '1', 'entries.creditlocal'), (7045, 704, 1, 21, '1', 'endlocal');
insert into t_faf_datacheckrule (fid, fnumber, fmodel, frunmode, fenable) values (801, 'R1', 2001, '2', '1');
insert into t_faf_datacheckrule_orgentry (fid, fparentid, fseq, forg) values (8001, 801, 1, 101), (8002, 801, 2, 102);
insert into t_faf_datacheckrule_conditionentry (fid, fparentid, fseq, fchecked, fcheckconditiondesc, fcheckcondition_tag, fpromptmode, ftipstext) values
  (8011, 801, 1, '1', 'amount < 0', '{"filterRow":[{"fieldName":"amount","compareType":"<","value":0}]}', '3', 'Negative amount');
insert into t_pa_accperiodlock (fid, fanalysismodelid, forg, fperiod, fperiodstatus) values (1, 2001, 101, 202403, '2');
insert into t_faf_taskinst (fid, frequestid, fmodel, forg, fperiod, ftasktype, fstatus, fsubtaskcount) values (9901, 1, 2001, 103, 202401, 'SYNC', 'TODO', 1);
insert into t_pa_analysismodel (fid, fnumber, ftablenumber, fenable) values (2002, 'M2002', 'faf_m2001', '1'), (2003, 'M2003', 'faf_m2001', '0'), (2004, 'M2004', 'faf_m2004', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (20021, 2002, 1, 11, '1'), (20022, 2002, 2, 12, '2'), (20031, 2003, 1, 11, '1'), (20032, 2003, 2, 12, '2'), (20041, 2004, 1, 11, '1'), (20042, 2004, 2, 12, '2');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (20023, 2002, 1, 21), (20033, 2003, 1, 21), (20043, 2004, 1, 21);
--! maketables 2004
insert into t_pa_syncdataschema (fid, fnumber, fname, fanalysismodel, fdatasource, fenable) values (731, 'S-2003', 'Vouchers', 2003, 601, '1'), (741, 'S-BROKEN', 'Broken', 2004, 601, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values (7411, 741, 1, 11, 'org'), (7412, 741, 2, 12, 'period');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values (7415, 741, 1, 21, '1', 'entries.nosuchfield');
