-- FOOD: canteens, meals, menus, customers and cards; meal times relative to now (@M = minutes after midnight)
SET SCHEMA EKO;
SET @M = EXTRACT(HOUR FROM SYSDATE) * 60 + EXTRACT(MINUTE FROM SYSDATE);
INSERT INTO tn_prm (xx, valstr) VALUES ('FOOD.CFG.BURZA', 'F');
INSERT INTO fo_str (xx, nazov) VALUES ('S1', 'Výroba');

-- K credit, D debit, C cash; 400 valid only from T+10, 500 without the right to order
INSERT INTO fo_zam (xx, meno, datumz, datumk, str, miesto, publicmsg, kartatyp, csnj, csjedlo, cstovar, limtd, limtm, limjd, limjm, prava) VALUES
 ('100', 'Kredit Karol', DATE '2020-01-01', NULL, 'S1', 'M1', 'Dobrú chuť', 'K', 'CN', 'CD', 'CT', 20, 300, 1, 22, 'AB'),
 ('101', 'Dotovaný Dávid', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', 'CD', 'CT', 20, 300, 1, 22, 'A'),
 ('110', 'Denný Dušan', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 1.50, 300, 0, 0, 'A'),
 ('111', 'Mesačný Marek', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 1.50, 0, 0, 'A'),
 ('120', 'Burzový Boris', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', 'CD', 'CT', 20, 300, 1, 22, 'A'),
 ('130', 'Obedový Oto', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', 'CD', 'CT', 20, 300, 1, 22, 'A'),
 ('140', 'Voľný Vilo', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 300, 0, 0, 'A'),
 ('150', 'Výdajný Viktor', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 300, 0, 0, 'A'),
 ('200', 'Debet Dana', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'D', 'CN', NULL, 'CT', 20, NULL, 0, 0, 'A'),
 ('300', 'Hotovosť Hana', DATE '2020-01-01', NULL, 'S1', 'M2', NULL, 'C', 'CN', NULL, 'CT', NULL, NULL, 0, 0, 'A'),
 ('400', 'Budúci Bohuš', TRUNC(SYSDATE) + 10, NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 300, 0, 0, 'A'),
 ('500', 'Bezprávny Bruno', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 300, 0, 0, NULL),
 ('900', 'Stratená Stela', DATE '2020-01-01', NULL, 'S1', 'M1', NULL, 'K', 'CN', NULL, 'CT', 20, 300, 0, 0, 'A');
INSERT INTO fo_karty (xx, osc) VALUES ('C100', '100'), ('C000', NULL), ('C900', '900'), ('C901', '900');
-- debit balance carried over into this month
INSERT INTO fo_trans (xx, origmodul, druh, datum, osc, suma) VALUES
 ('R000000001', 'C', 'R', TRUNC(SYSDATE) - EXTRACT(DAY FROM SYSDATE) + 1, '200', 1.00);

-- M1 binding (O lunch, D running now: closed 30 min ago, V finished an hour ago), M2 lunch and DI (no menu, not D)
INSERT INTO fo_miesto (xx, nazov, f_objtyp, druhvydaja1, druhvydaja2, druhvydaja3) VALUES
 ('M1', 'Jedáleň', 'A', 'O', 'D', 'V'), ('M2', 'Bufet', NULL, 'O', 'DI', NULL);
INSERT INTO fo_druhvydaja (xx, nazov, casvydajz, casvydajk, casuzav, denuzav, panazov, pbnazov, pbpovinny) VALUES
 ('O', 'Obed', 660, 840, 600, 1, 'Polievka', 'Hlavné jedlo', 'A'),
 ('D', 'Denné menu', @M - 60, @M + 180, @M - 30, 0, 'Polievka', 'Hlavné jedlo', NULL),
 ('V', 'Večera', @M - 150, @M - 60, @M - 200, 0, 'Polievka', 'Hlavné jedlo', NULL);
INSERT INTO fo_menuh (xx, datum, druhvydaja, popis) VALUES
 ('H1', TRUNC(SYSDATE) + 2, 'O', 'Obed pozajtra'), ('H2', TRUNC(SYSDATE), 'D', 'Dnes'), ('H3', TRUNC(SYSDATE), 'V', 'Dnes večer');
INSERT INTO fo_menur (xh, px, riadok, kod_vyuct, kod, nazov, alergeny, flg_stop) VALUES
 ('H1', 'A', 1, 'T1', 'J1', 'Kapustnica', '1,7', NULL),
 ('H1', 'B', 1, 'T2', 'J2', 'Rezeň', '1,3', NULL),
 ('H1', 'B', 2, 'T3', 'J3', 'Guláš', NULL, NULL),
 ('H1', 'B', 3, 'T2', 'J4', 'Vyprážaný syr', NULL, 'A'),
 ('H2', 'A', 1, 'T1', 'J1', 'Kapustnica', NULL, NULL),
 ('H2', 'B', 1, 'T2', 'J2', 'Rezeň', NULL, NULL),
 ('H3', 'B', 1, 'T3', 'J3', 'Guláš', NULL, NULL);
INSERT INTO fo_volne (datum, miesto, druhvydaja, px, riadok, pocet, vydane) VALUES
 (TRUNC(SYSDATE), 'M1', 'D', 'A', 1, 1, 0), (TRUNC(SYSDATE), 'M1', 'D', 'B', 1, 5, 2);

-- prices: CN full, CD subsidised, CT goods; T3 has a cheaper promotion, an expired and a type 'C' price
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph) VALUES
 ('FC1', 'T1', 'CN', 'A', DATE '2020-01-01', DATE '2099-12-31', 1.00, 1.20),
 ('FC2', 'T1', 'CD', 'A', DATE '2020-01-01', DATE '2099-12-31', 0.50, 0.60),
 ('FC3', 'T2', 'CN', 'A', DATE '2020-01-01', DATE '2099-12-31', 2.50, 3.00),
 ('FC4', 'T2', 'CD', 'A', DATE '2020-01-01', DATE '2099-12-31', 1.00, 1.20),
 ('FC5', 'T3', 'CN', 'A', DATE '2020-01-01', DATE '2099-12-31', 2.33, 2.80),
 ('FC6', 'T3', 'CN', 'B', DATE '2020-01-01', DATE '2099-12-31', 2.00, 2.40),
 ('FC7', 'T3', 'CN', 'A', DATE '2020-01-01', TRUNC(SYSDATE) - 1, 0.50, 0.60),
 ('FC8', 'T3', 'CN', 'C', DATE '2020-01-01', DATE '2099-12-31', 0.10, 0.12),
 ('FC9', 'T3', 'CD', 'A', DATE '2020-01-01', DATE '2099-12-31', 1.00, 1.20);

-- an order of today's running meal, paid from the account: the exchange offers it
INSERT INTO fo_objh (xx, xio, xid, osc, str, miesto, datum, druhvydaja, suma, nsuma, dsuma, da, db, dc, dd, de, df, transakcia) VALUES
 ('9000000000000001', 'TEST', SYSDATE - 1, '130', 'S1', 'M1', TRUNC(SYSDATE), 'D', 3.00, 3.00, 0, 0, 0, 0, 0, 0, 0, 'T900000001');
INSERT INTO fo_objr (xh, xx, px, riadok, kod, kod_vyuct, cena, cs) VALUES ('9000000000000001', 'R1', 'B', 1, 'J2', 'T2', 3.00, 'CN');
INSERT INTO fo_trans (xx, origmodul, druh, device, objxx, datum, osc, str, suma, nsuma, dsuma) VALUES
 ('T900000001', 'B', 'O', 'TEST', '9000000000000001', TRUNC(SYSDATE), '130', 'S1', -3.00, 3.00, 0);

INSERT INTO fo_anketaq (xx, nazov, text, typ, datumz, datumk) VALUES
 ('Q1', 'Spokojnosť', 'Ako vám chutilo?', 'N', DATE '2020-01-01', DATE '2099-12-31'),
 ('Q0', 'Stará', 'Už neplatí', 'N', DATE '2020-01-01', DATE '2020-12-31');
