-- Data query: model 1201 (org, bd_period period, enum channel; amount and the calculated ytdamount), model 1202
-- (org, a date dimension), model 1203 (org, pa_analysisperiod period) and model 1204, whose tables were dropped.
-- Rows of org 199 belong to no org of bos_org.
insert into t_meta_entityobject (fid, fnumber) values ('bos_org', 'bos_org'), ('bd_period', 'bd_period'), ('pa_analysisperiod', 'pa_analysisperiod');
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber) values (202401, '2024-01', 'Jan 2024', 2024, 1), (202402, '2024-02', 'Feb 2024', 2024, 2);
insert into t_pa_analysisperiod (fid, fnumber, fname) values (1231, 'AP1', 'First half'), (1232, 'AP2', 'Second half');
insert into t_pa_analysissystem (fid, fnumber, fname) values (1200, 'S1200', 'System');
insert into t_pa_dimension (fid, fnumber, fname, fdimensiontype, fdimensionsource) values (1211, 'org', 'Org', '1', 'bos_org'),
  (1212, 'period', 'Period', '3', 'bd_period'), (1213, 'channel', 'Channel', '4', null), (1214, 'bizdate', 'Date', '6', null),
  (1215, 'aperiod', 'Analysis period', '3', 'pa_analysisperiod');
insert into t_pa_dimension_entryentityenums (fid, fparentid, fseq, fvalue, ftitle) values (12131, 1213, 1, 'A', 'Agent'), (12132, 1213, 2, 'D', 'Direct');
insert into t_pa_measure (fid, fnumber, fname, fmeasuretype) values (1221, 'amount', 'Amount', '1'), (1222, 'ytdamount', 'Year to date', '2');
insert into t_pa_analysismodel (fid, fnumber, ftablenumber, ftablename, fanalysis_system) values (1201, 'M1201', 'faf_m1201', 'By period', 1200),
  (1202, 'M1202', 'faf_m1202', 'By date', 1200), (1203, 'M1203', 'faf_m1203', 'By analysis period', 1200), (1204, 'M1204', '', '', 1200);
insert into t_pa_analysismodel_dimension_entry (fid, fparentid, fseq, fdimension, fnecessity_dim, ffield_number_tag, ffield_name) values
  (12011, 1201, 1, 1211, '1', 'number,name', 'Org number,Org name'), (12012, 1201, 2, 1212, '2', '', ''), (12013, 1201, 3, 1213, '', '', ''),
  (12021, 1202, 1, 1211, '1', 'number', 'Org number'), (12022, 1202, 2, 1214, '2', '', ''),
  (12031, 1203, 1, 1211, '1', 'number', 'Org number'), (12032, 1203, 2, 1215, '2', '', ''),
  (12041, 1204, 1, 1211, '1', 'number', 'Org number'), (12042, 1204, 2, 1212, '2', '', '');
insert into t_pa_analysismodel_measure_entry (fid, fparentid, fseq, fmeasure) values (12014, 1201, 1, 1221), (12015, 1201, 2, 1222),
  (12023, 1202, 1, 1221), (12033, 1203, 1, 1221), (12043, 1204, 1, 1221);
--! maketables 1201
--! maketables 1202
--! maketables 1203
insert into t_faf_m1201 (fid, forg, fperiod, fchannel, famount, fytdamount) values
  (11, 101, 202401, 'A', 30, 30), (12, 102, 202401, 'D', 20, 20), (13, 101, 202402, 'A', 5, 35), (14, 199, 202401, 'D', 7, 7);
insert into t_faf_m1201_d (fid, forg, fperiod, fchannel, famount, fimportbatch, fsourceformid, fsourcebillid) values
  (1, 101, 202401, 'A', 10, 'B1', 'gl_voucher', 9001), (2, 101, 202401, 'A', 20, 'B1', 'gl_voucher', 9002),
  (3, 102, 202401, 'D', 20, 'B1', 'gl_voucher', 9003), (4, 101, 202402, 'A', 5, 'B2', 'gl_voucher', 9004), (5, 199, 202401, 'D', 7, 'B2', 'gl_voucher', 9005);
insert into t_faf_m1202 (fid, forg, fbizdate, famount) values
  (21, 101, '2023-12-31 23:59:59', 1), (22, 101, '2024-01-01 00:00:00', 2), (23, 102, '2024-01-31 23:59:59', 3), (24, 101, '2024-02-01 00:00:00', 4);
update t_faf_m1201_d set f_markpass_tag = '5000' where fid = 2;
insert into t_faf_m1203 (fid, forg, faperiod, famount) values (31, 101, 1231, 8), (32, 102, 1232, 9);
