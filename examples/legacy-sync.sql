-- Model 10501 (org, period, account, partner org; amount, debitamt) synced under the caller's lock from a voucher
-- schema and a ledger balance schema, for orgs 10511, 10512 and Jan, Feb 2024. The partner is fetched relatively:
-- the number of the voucher's flex customer (f0002) names the partner org, so customer ORG02 gives org 10512 and
-- customer C09 no partner. Debit by condition (account 1001). Old rows of the scope and one outside it.
-- An EPM cube schema of model 10501 reads cube CM105 (scenario Actual): org 10511's revenue EndBal of Jan 2024.
-- Model 10502 has the voucher schema and a failing one (amount from a text field).
merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'),
  ('bd_accountview', 'bd_accountview'), ('bd_customer', 'bd_customer'), ('gl_voucher', 'gl_voucher'), ('gl_balance', 'gl_balance');
insert into t_org_org (fid, fnumber, fname) values (10511, 'ORG01', 'Org one'), (10512, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fisadjustperiod) values
  (10521, '2024-01', 'Jan 2024', 2024, 1, 1, 105, '0'), (10522, '2024-02', 'Feb 2024', 2024, 1, 2, 105, '0');
insert into t_bd_accounttable (fid, fnumber) values (10531, 'AT01');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable) values (10532, '1001', 'Cash', 10531), (10533, '6001', 'Revenue', 10531);
insert into t_bd_customer (fid, fnumber, fname) values (10541, 'ORG02', 'Org two as a customer'), (10542, 'C09', 'Outside customer');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup) values
  (10551, 'org', 'Org', '1', 'bos_org', ' ', 0), (10552, 'period', 'Period', '1', 'bd_period', 'periodtype', 105),
  (10553, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 10531), (10554, 'partner', 'Partner', '1', 'bos_org', ' ', 0);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (10556, 'amount', 'Amount', '1'), (10557, 'debitamt', 'Debit', '1');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values
  (10501, 'M10501', 'Model 10501', 'faf_m10501', 'Model 10501 data', '1'), (10502, 'M10502', 'Model 10502', 'faf_m10502', 'Model 10502 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (10561, 10501, 1, 10551, '1'), (10562, 10501, 2, 10552, '2'), (10563, 10501, 3, 10553, '3'), (10564, 10501, 4, 10554, ' '),
  (10565, 10502, 1, 10551, '1'), (10566, 10502, 2, 10552, '2'), (10567, 10502, 3, 10553, '3');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values
  (10568, 10501, 1, 10556), (10569, 10501, 2, 10557), (10570, 10502, 1, 10556);
--! maketables 10501
--! maketables 10502
insert into t_faf_m10501_d (fid, forg, fperiod, famount) values (10571, 10511, 10521, 999), (10572, 10511, 10599, 7);
insert into t_faf_m10501 (fid, forg, fperiod, famount) values (10573, 10511, 10521, 999);
insert into t_faf_m10502_d (fid, forg, fperiod, famount) values (10574, 10511, 10521, 999);
insert into t_bas_flexproperty (fid, fflexid, fnumber, fname, fflexfield, fvaluetype, fvaluesource) values (10575, 1, 'customer', 'Customer', 'f0002', '1', 'bd_customer');
insert into t_gl_assist_bd (fid, fhg, fasstype, fassval) values (10576, 10576, 'f0002', 10541), (10577, 10577, 'f0002', 10542);
insert into t_gl_voucher (fid, fbillno, forg, fperiod) values (10581, 'V001', 10511, 10521), (10582, 'V002', 10512, 10521), (10583, 'V003', 10511, 10522);
insert into t_gl_voucher_entries (fid, fparentid, fseq, faccount, fassgrp, fdebitlocal, fcreditlocal, fedescription) values
  (10584, 10581, 1, 10533, 10576, 0, 100, 'x'), (10585, 10581, 2, 10532, 10577, 100, 0, 'x'), (10586, 10582, 1, 10533, 10577, 0, 50, 'x'),
  (10587, 10583, 1, 10533, 10576, 0, 70, 'x');
insert into t_gl_balance (fid, forg, fperiod, faccount, fdebitlocal, fcreditlocal, fendlocal) values
  (10588, 10511, 10521, 10532, 100, 0, 500), (10589, 10512, 10522, 10533, 0, 10, -10);
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fentity_number) values
  (10591, 'DS-VOUCHER', '2', 'gl_voucher'), (10592, 'DS-GLBALANCE', '6', 'gl_balance');
insert into t_pa_syncdataschema (fid, fnumber, fname, fanalysismodel, fdatasource, fenable) values
  (10593, 'S-VOUCHER', 'Vouchers', 10501, 10591, '1'), (10594, 'S-GLBALANCE', 'Balances', 10501, 10592, '1'),
  (10595, 'S-VOUCHER2', 'Vouchers', 10502, 10591, '1'), (10596, 'S-BROKEN', 'Broken', 10502, 10591, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension, fdimensionfield) values
  (10601, 10593, 1, 10551, 'org'), (10602, 10593, 2, 10552, 'period'), (10603, 10593, 3, 10553, 'entries.account'),
  (10604, 10593, 4, 10554, 'entries.assgrp_f0002-number'), (10605, 10594, 1, 10551, 'org'), (10606, 10594, 2, 10552, 'period'),
  (10607, 10594, 3, 10553, 'account'), (10608, 10595, 1, 10551, 'org'), (10609, 10595, 2, 10552, 'period'),
  (10610, 10596, 1, 10551, 'org'), (10611, 10596, 2, 10552, 'period');
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield, fcondition_tag) values
  (10612, 10593, 1, 10556, '1', 'entries.creditlocal', ' '),
  (10613, 10593, 2, 10557, '3', ' ', '{"filter":{"filterRow":[{"fieldName":"entries.account.number","compareType":"=","value":"1001"}]},"measure":"entries.debitlocal"}'),
  (10614, 10594, 1, 10556, '1', 'endlocal', ' '), (10615, 10595, 1, 10556, '1', 'entries.creditlocal', ' '),
  (10616, 10596, 1, 10556, '1', 'entries.edescription', ' ');
insert into t_bcm_model (fid, fnumber, fname) values (10621, 'CM105', 'Cube');
insert into t_bcm_dimension (fid, fnumber, fmodel) values (10622, 'Scenario', 10621);
insert into t_faf_cmdimmapping (fid, fdimension, fcmmodel, fcmdimnumber) values
  (10623, 10551, 10621, 'Entity'), (10624, 10552, 10621, 'Period'), (10625, 10553, 10621, 'Account');
insert into t_faf_cmmeasuremapping (fid, fmeasure, fcmmodel, fcmdimnumber, fcmmember) values
  (10626, 10556, 10621, 'ChangeType', 'EndBal'), (10627, 10557, 10621, 'ChangeType', 'DR');
insert into t_pa_datasourceconfig (fid, fnumber, fdatasource_type, fsynctype, fparamsrc_tag) values (10597, 'DS-EPM', '5', '0', '{"system":10621}');
insert into t_pa_datasourceconfig_entryentityfilterapi (fid, fparentid, fseq, fbcmdimension, ftextfilter_tag) values
  (10628, 10597, 1, 10622, '{"members":[{"number":"Actual","scope":"10"}]}');
insert into t_pa_syncdataschema (fid, fnumber, fname, fanalysismodel, fdatasource, fenable) values (10598, 'S-EPM', 'Cube', 10501, 10597, '1');
insert into t_pa_syncdataschema_dimensionmapentry (fid, fparentid, fseq, fdimension) values (10629, 10598, 1, 10551), (10630, 10598, 2, 10552), (10631, 10598, 3, 10553);
insert into t_pa_syncdataschema_measuremapentry (fid, fparentid, fseq, fmeasure, fselecttype, fmeasurefield) values
  (10632, 10598, 1, 10556, '1', 'amount'), (10633, 10598, 2, 10557, '1', 'debitamt');
insert into t_bcm_cell (fid, fmodel, fentity, faccount, fyear, fperiod, fscenario, fchangetype, famount) values
  (10634, 10621, 'ORG01', '6001', 'FY2024', '2024-01', 'Actual', 'EndBal', 40), (10635, 10621, 'ORG01', '6001', 'FY2024', '2024-01', 'Budget', 'EndBal', 99);
