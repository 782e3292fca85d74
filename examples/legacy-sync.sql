-- Model 2101 (org, period, account, customer; amount, debitamt) synced under the caller's lock from a voucher
-- schema (customer fetched relatively: the flex customer's number names the model's customer; debit of account
-- 1001 by condition) and a ledger balance schema, for orgs 101 and 102 and periods 2024-01 and 2024-02; old rows
-- of the scope and one outside it. Model 2102 has the voucher schema and a failing one (amount from a text field).
insert into t_meta_entityobject (fid, fnumber) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview'),
  ('bd_customer', 'bd_customer'), ('gl_voucher', 'gl_voucher'), ('gl_balance', 'gl_balance');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fisadjustperiod) values
  (202401, '2024-01', 'Jan 2024', 2024, 1, 1, 1, '0'), (202402, '2024-02', 'Feb 2024', 2024, 1, 2, 1, '0');
insert into t_bd_accounttable (fid, fnumber) values (31, 'AT01');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable) values (3101, '1001', 'Cash', 31), (3102, '6001', 'Revenue', 31);
insert into t_bd_customer (fid, fnumber, fname) values (4101, 'C01', 'Customer one'), (4102, 'C02', 'Customer two');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup) values
  (11, 'org', 'Org', '1', 'bos_org', ' ', 0), (12, 'period', 'Period', '1', 'bd_period', 'periodtype', 1),
  (13, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 31), (14, 'customer', 'Customer', '1', 'bd_customer', ' ', 0);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (21, 'amount', 'Amount', '1'), (22, 'debitamt', 'Debit', '1');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values
  (2101, 'M2101', 'Model 2101', 'faf_m2101', 'Model 2101 data', '1'), (2102, 'M2102', 'Model 2102', 'faf_m2102', 'Model 2102 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (21011, 2101, 1, 11, '1'), (21012, 2101, 2, 12, '2'), (21013, 2101, 3, 13, '3'), (21014, 2101, 4, 14, ' '),
  (21021, 2102, 1, 11, '1'), (21022, 2102, 2, 12, '2'), (21023, 2102, 3, 13, '3'), (21024, 2102, 4, 14, ' ');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values
  (21015, 2101, 1, 21), (21016, 2101, 2, 22), (21025, 2102, 1, 21), (21026, 2102, 2, 22);
--! maketables 2101
--! maketables 2102
insert into t_faf_m2101_d (fid, forg, fperiod, famount) values (1, 101, 202401, 999), (2, 101, 202312, 7);
insert into t_faf_m2101 (fid, forg, fperiod, famount) values (11, 101, 202401, 999);
insert into t_faf_m2102_d (fid, forg, fperiod, famount) values (1, 101, 202401, 999);
insert into t_bas_flexproperty (fid, fflexid, fnumber, fname, fflexfield, fvaluetype, fvaluesource) values (1, 1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_gl_assist_bd (fid, fhg, fasstype, fassval) values (1, 9001, 'f0001', 4101), (2, 9002, 'f0001', 4102);
insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (5001, 'V001', 101, 202401), (5002, 'V002', 102, 202401), (5003, 'V003', 101, 202402);
insert into t_gl_voucher_entries (fid, fparentid, fseq, faccount, fassgrp, fdebitlocal, fcreditlocal, fedescription) values
  (50011, 5001, 1, 3102, 9001, 0, 100, 'x'), (50012, 5001, 2, 3101, 9002, 100, 0, 'x'), (50021, 5002, 1, 3102, 9002, 0, 50, 'x'),
  (50031, 5003, 1, 3102, 9001, 0, 70, 'x');
insert into t_gl_balance (fid, forg, fperiod, faccount, fdebitlocal, fcreditlocal, fendlocal) values
  (5301, 101, 202401, 3101, 100, 0, 500), (5302, 102, 202402, 3102, 0, 10, -10);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (601, 'DS-VOUCHER', '2', 'gl_voucher'), (604, 'DS-GLBALANCE', '6', 'gl_balance');
insert into t_pa_syncdataschema (fid, fnumber, fname, fanalysismodel, fdatasource, fenable) values
  (711, 'S-VOUCHER', 'Vouchers', 2101, 601, '1'), (714, 'S-GLBALANCE', 'Balances', 2101, 604, '1'),
  (721, 'S-VOUCHER2', 'Vouchers', 2102, 601, '1'), (722, 'S-BROKEN', 'Broken', 2102, 601, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values
  (7111, 711, 1, 11, 'org'), (7112, 711, 2, 12, 'period'), (7113, 711, 3, 13, 'entries.account'), (7114, 711, 4, 14, 'entries.assgrp_f0001-number'),
  (7141, 714, 1, 11, 'org'), (7142, 714, 2, 12, 'period'), (7143, 714, 3, 13, 'account'),
  (7211, 721, 1, 11, 'org'), (7212, 721, 2, 12, 'period'), (7221, 722, 1, 11, 'org'), (7222, 722, 2, 12, 'period');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield, fcondition_tag) values
  (7115, 711, 1, 21, '1', 'entries.creditlocal', ' '),
  (7116, 711, 2, 22, '3', ' ', '{"filter":{"filterRow":[{"fieldName":"entries.account.number","compareType":"=","value":"1001"}]},"measure":"entries.debitlocal"}'),
  (7145, 714, 1, 21, '1', 'endlocal', ' '), (7215, 721, 1, 21, '1', 'entries.creditlocal', ' '), (7225, 722, 1, 21, '1', 'entries.edescription', ' ');
