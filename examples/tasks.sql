-- Sync tasks: an analysis model (1001), two orgs and a period. Re-runnable on a file database.
merge into t_org_org (fid, fnumber, fname) key (fid) values (101, 'ORG01', 'Org one'), (102, 'ORG02', 'Org two');
merge into t_bd_period (fid, fnumber, fname) key (fid) values (202401, '2024-01', 'Jan 2024');
merge into t_pa_analysismodel (fid, fnumber, fname, fenable) key (fid) values (1001, 'M1001', 'Model 1001', '1');
