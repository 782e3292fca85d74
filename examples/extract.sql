-- Model 2001 (org, period, account, customer; amount and debitamt) and one sync schema per source type.
insert into t_meta_entityobject (fid, fnumber) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview'),
  ('bd_customer', 'bd_customer'), ('gl_voucher', 'gl_voucher'), ('ai_bizvoucher', 'ai_bizvoucher'), ('tmp_salesdata', 'tmp_salesdata'),
  ('gl_balance', 'gl_balance'), ('im_invbalance', 'im_invbalance');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fbegindate, fenddate) values
  (202401, '2024-01', 'Jan 2024', 2024, 1, 1, 1, '2024-01-01', '2024-01-31 23:59:59'),
  (202402, '2024-02', 'Feb 2024', 2024, 1, 2, 1, '2024-02-01', '2024-02-29 23:59:59');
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
-- Vouchers: entries with an account, a flex assist group (customer) and amounts.
insert into t_bas_flexproperty (fid, fflexid, fnumber, fname, fflexfield, fvaluetype, fvaluesource) values (1, 1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_gl_assgrp (fid, fhg, ff0001) values (9001, 9001, 4101), (9002, 9002, 4102);
insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (5001, 'V001', 101, 202401), (5002, 'V002', 102, 202401), (5003, 'V003', 101, 202402);
insert into t_gl_voucher_entries (fid, fparentid, fseq, faccount, fassgrp, fdebitlocal, fcreditlocal) values
  (50011, 5001, 1, 3102, 9001, 0, 100), (50012, 5001, 2, 3101, 9002, 100, 0), (50021, 5002, 1, 3102, 9002, 0, 50), (50031, 5003, 1, 3102, 9001, 0, 70);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (601, 'DS-VOUCHER', '2', 'gl_voucher');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (701, 'S-VOUCHER', 2001, 601, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values
  (7011, 701, 1, 11, 'org'), (7012, 701, 2, 12, 'period'), (7013, 701, 3, 13, 'entries.account'), (7014, 701, 4, 14, 'entries.assgrp_f0001');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield, fcondition_tag) values
  (7015, 701, 1, 21, '1', 'entries.creditlocal', ' '),
  (7016, 701, 2, 22, '3', ' ', '{"filter":{"filterRow":[{"fieldName":"entries.account.number","compareType":"=","value":"1001"}]},"measure":"entries.debitlocal"}');
