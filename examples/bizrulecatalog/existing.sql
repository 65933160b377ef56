-- Existing data for the business rule catalog examples: one model and one catalog in it.
INSERT INTO t_bcm_model (fid, fnumber, fname, fstatus) VALUES (1001, 'M01', 'Group consolidation', 'C');
INSERT INTO t_bcm_bizrulecatalog (fid, fnumber, fname, fmodelid, fstatus) VALUES (2001, 'CAT01', 'Eliminations', 1001, 'C');
