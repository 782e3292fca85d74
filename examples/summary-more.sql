-- Jan 2024 detail rows of model 7001 that arrive after the summary: one for a summarised combination, one new.
insert into t_faf_m7001_d (fid, forg, fperiod, faccount, famount, fdimhash, foperationstatus, fcollectstatus, fsummaryid) values
  (7407, 7101, 7202, 7311, 20, ' ', '0', '0', 0), (7408, 7102, 7202, 7312, 40, ' ', '0', '0', 0);
