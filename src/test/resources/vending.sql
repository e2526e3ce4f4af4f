-- VENDING: customers, cards, goods and machine slots (with food.sql)
SET SCHEMA EKO;
-- 600 day limit below month limit, 630 the other way round, 610 valid only till yesterday
INSERT INTO fo_zam (xx, meno, datumz, datumk, str, kartatyp, csnj, csjedlo, cstovar, limtd, limtm, limjd, limjm, prava) VALUES
 ('600', 'Automat Adam', DATE '2020-01-01', NULL, 'S1', 'K', 'CN', 'CD', 'CT', 15, 100, 1, 22, 'A'),
 ('610', 'Bývalý Bystrík', DATE '2020-01-01', TRUNC(SYSDATE) - 1, 'S1', 'K', 'CN', 'CD', 'CT', 15, 100, 1, 22, 'A'),
 ('620', 'Predajný Peter', DATE '2020-01-01', NULL, 'S1', 'K', 'CN', 'CD', 'CT', 15, 100, 1, 22, 'A'),
 ('630', 'Mesačná Mária', DATE '2020-01-01', NULL, 'S1', 'K', 'CN', 'CD', 'CT', 15, 4, 1, 22, 'A'),
 ('640', 'Storno Stano', DATE '2020-01-01', NULL, 'S1', 'K', 'CN', 'CD', 'CT', 15, 100, 1, 22, 'A'),
 ('650', 'Cenový Cyril', DATE '2020-01-01', NULL, 'S1', 'K', 'CN', 'CD', 'CT', 15, 100, 1, 22, 'A');
INSERT INTO fo_karty (xx, osc) VALUES ('V600', '600'), ('V601', '400'), ('V610', '610'), ('V620', '620'), ('V630', '630'),
 ('V640', '640'), ('V650', '650'), ('V999', '999');
-- T2 a main dish (part B), T9 goods; slot 13 holds an item unknown to TOVARY
INSERT INTO tovary (xx, fo_menu) VALUES ('T2', 'B'), ('T9', NULL);
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph) VALUES
 ('VC1', 'T9', 'CT', 'A', DATE '2020-01-01', DATE '2099-12-31', 1.50, 1.80);
INSERT INTO fo_vendr (xh, slot, kod) VALUES ('DEV1', '11', 'T2'), ('DEV1', '12', 'T9'), ('DEV1', '13', 'TX');
