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
-- Business vouchers: the customer comes from the sub-entry flex value f0001 (dim_f0001).
insert into t_ai_asstacttype (fid, fnumber, fname, fflexfiled, fdatatype, fvaluesource) values (1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_ai_bizvoucher (fid, fbillno, forg, fperiod) values (5101, 'B001', 101, 202401);
insert into t_ai_bizvoucher_entryentity (fid, fparentid, fseq, faccount, famount) values (51011, 5101, 1, 3102, 30), (51012, 5101, 2, 3102, 40);
insert into t_ai_bizvoucher_entryentity_subentryentity (fid, fparentid, fseq, fflexfield, fvalue) values
  (510111, 51011, 1, 'f0001', '4101'), (510121, 51012, 1, 'f0001', '4102');
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (602, 'DS-BIZVOUCHER', '3', 'ai_bizvoucher');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (702, 'S-BIZVOUCHER', 2001, 602, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values
  (7021, 702, 1, 11, 'org'), (7022, 702, 2, 12, 'period'), (7023, 702, 3, 13, 'entryentity.account'), (7024, 702, 4, 14, 'dim_f0001');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values (7025, 702, 1, 21, '1', 'entryentity.amount');
-- A temporary table: the account is mapped from the customer (C01 -> revenue, C02 -> cash).
insert into t_tmp_salesdata (fid, fbillno, forg, fperiod) values (5201, 'T001', 102, 202401);
insert into t_tmp_salesdata_salesentry (fid, fparentid, fseq, fcustomer, fproduct, fqty, famount) values
  (52011, 5201, 1, 4101, 'P1', 2, 20), (52012, 5201, 2, 4102, 'P2', 3, 45);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (603, 'DS-TEMP', '1', 'tmp_salesdata');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (703, 'S-TEMP', 2001, 603, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield, fmapfields) values
  (7031, 703, 1, 11, 'org', ' '), (7032, 703, 2, 12, 'period', ' '), (7033, 703, 3, 13, ' ', 'customer'), (7034, 703, 4, 14, 'salesentry.customer', ' ');
insert into t_pa_syncdataschema_dimensionmapentry_valuemapentry (fid, fparentid, fseq, fsourcevalue, ftargetvalue) values
  (70331, 7033, 1, '4101', '3102'), (70332, 7033, 2, '4102', '3101');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values (7035, 703, 1, 21, '1', 'salesentry.amount');
-- General ledger balances: the customer defaults to C01; debitamt is the debit of account 1001 (an account view field).
insert into t_gl_balance (fid, forg, fperiod, faccount, fassgrp, fdebitlocal, fcreditlocal, fendlocal) values
  (5301, 101, 202401, 3101, 9002, 100, 0, 500), (5302, 101, 202401, 3102, 9001, 0, 100, -300), (5303, 102, 202402, 3102, 9001, 0, 10, -10);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (604, 'DS-GLBALANCE', '6', 'gl_balance');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (704, 'S-GLBALANCE', 2001, 604, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield, fdimdefaultvalue) values
  (7041, 704, 1, 11, 'org', ' '), (7042, 704, 2, 12, 'period', ' '), (7043, 704, 3, 13, 'account', ' '), (7044, 704, 4, 14, ' ', '4101');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield, fcondition_tag) values
  (7045, 704, 1, 21, '1', 'endlocal', ' '),
  (7046, 704, 2, 22, '3', ' ', '{"filter":{"filterRow":[{"fieldName":"account.number","compareType":"=","value":"1001"}]},"measure":"debitlocal"}');
-- Inventory period balances (period as yyyymm): a balance carried from 2023-12 still counts in 2024-01.
insert into t_bd_material (fid, fnumber) values (8101, 'M01');
insert into t_im_invbalance (fid, forg, fmaterial, fperiod, fendperiod, famount_bal, fqty_in) values
  (5401, 101, 8101, 202312, 202412, 800, 5), (5402, 101, 8101, 202401, 202401, 60, 6), (5403, 101, 8101, 202311, 202311, 99, 9);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values (605, 'DS-INV', '7', 'im_invbalance');
insert into t_pa_syncdataschema (fid, fnumber, fanalysismodel, fdatasource, fenable) values (705, 'S-INV', 2001, 605, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values (7051, 705, 1, 11, 'org');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values
  (7055, 705, 1, 21, '1', 'amount_bal'), (7056, 705, 2, 22, '1', 'qty_in');
