-- Model 10701 (org, period, account; amount, the year-to-date ytdamount and the quarter-to-date qtdamount over
-- bd_period) after a sync of Mar (Q1) and Apr (Q2) 2024: summary rows with a blank dimhash, detail rows used. Then
-- imported detail rows not yet used: Mar and Apr rows for summarised combinations, an Apr row for a new one.
merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('bd_accountview', 'bd_accountview');
insert into t_org_org (fid, fnumber, fname) values (10711, 'ORG71', 'Org one');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodquarter, fperiodnumber, fperiodtype, fisadjustperiod) values
  (10721, '2024-03', 'Mar 2024', 2024, 1, 3, 107, '0'), (10722, '2024-04', 'Apr 2024', 2024, 2, 4, 107, '0');
insert into t_bd_accounttable (fid, fnumber) values (10731, 'AT71');
insert into t_bd_accountview (fid, fnumber, fname, faccounttable) values
  (10732, '1001', 'Cash', 10731), (10733, '6001', 'Revenue', 10731), (10734, '6401', 'Cost', 10731);
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource, ftypefield, fgroup) values
  (10751, 'org', 'Org', '1', 'bos_org', ' ', 0), (10752, 'period', 'Period', '1', 'bd_period', 'periodtype', 107),
  (10753, 'account', 'Account', '1', 'bd_accountview', 'accounttable', 10731);
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype, fmeasure, fdimension, fdimensionattrnb) values
  (10756, 'amount', 'Amount', '1', 0, 0, ' '), (10757, 'ytdamount', 'Year to date', '2', 10756, 10752, 'periodyear'),
  (10758, 'qtdamount', 'Quarter to date', '2', 10756, 10752, 'periodquarter');
insert into t_pa_analysismodel (fid, fnumber, fname, ftablenumber, ftablename, fenable) values (10701, 'M10701', 'Model 10701', 'faf_m10701', 'Model 10701 data', '1');
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim) values
  (10761, 10701, 1, 10751, '1'), (10762, 10701, 2, 10752, '2'), (10763, 10701, 3, 10753, '3');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (10764, 10701, 1, 10756), (10765, 10701, 2, 10757), (10766, 10701, 3, 10758);
--! maketables 10701
insert into t_faf_m10701 (fid, forg, fperiod, faccount, famount, fytdamount, fqtdamount, fdimhash, fcollectstatus, foperationstatus) values
  (10771, 10711, 10721, 10732, 100, 100, 100, ' ', '1', '0'), (10772, 10711, 10721, 10733, 30, 30, 30, ' ', '1', '0'),
  (10773, 10711, 10722, 10732, 10, 110, 10, ' ', '1', '0');
insert into t_faf_m10701_d (fid, forg, fperiod, faccount, famount, fdimhash, foperationstatus, fcollectstatus, fsummaryid) values
  (10781, 10711, 10721, 10732, 100, ' ', '1', '0', 10771), (10782, 10711, 10721, 10733, 30, ' ', '1', '0', 10772),
  (10783, 10711, 10722, 10732, 10, ' ', '1', '0', 10773), (10784, 10711, 10721, 10733, 3, ' ', '0', '0', 0),
  (10785, 10711, 10722, 10732, 5, ' ', '0', '0', 0), (10786, 10711, 10722, 10734, 7, ' ', '0', '0', 0);
