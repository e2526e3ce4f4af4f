-- EOS: firms, goods with prices, a store with its kinds of documents and invoices, delivery notes, an invoice to cancel
SET SCHEMA EKO;
INSERT INTO adresa (xx, icdph, ico, nazov1, ulica, mesto, psc) VALUES ('0', 'SK2020123456,CZ12345678', '12345678', 'Tangram s.r.o.', 'Hlavná 1', 'Žilina', '01001');
INSERT INTO firmy (xx, firma, nazov1, icdph, ss, dnis) VALUES ('EOSF', 'EOSF', 'Odberateľ EOS', 'SK2020999999', '77', 30);
INSERT INTO firmy (xx, firma, nazov1, nazov2) VALUES ('EOSV', 'EOSV', 'Sad', 'Hruštín');
INSERT INTO firmy (xx, firma, pobocka, nazov1) VALUES ('EOSF.P1', 'EOSF', 'P1', 'Pobočka 1');

INSERT INTO c_sklady (xx, p_druhfan, p_druhfad, p_druhdln, str) VALUES ('EOS', 'EFA', 'EFD', 'EDL', 'S01');
INSERT INTO c_dfv (xx, vprefix, vcode, vdigits, dni_spl, text) VALUES ('EFA', '1', 'A', 5, 14, 'EOST');
INSERT INTO c_dfv (xx, vprefix, vcode, vdigits, dni_spl) VALUES ('EFP', '1', 'P', 5, 14);
INSERT INTO c_dfv (xx, vprefix, vcode, vdigits, dni_spl) VALUES ('EFS', '1', 'S', 5, 0);
INSERT INTO c_text (xx, text) VALUES ('EOST', 'Ďakujeme za nákup');
INSERT INTO c_skdok (xx, typdph0, typdph1) VALUES ('EDL', 'E0', 'E20');
INSERT INTO c_skdok (xx, typdph1s) VALUES ('EDS', 'E20S');
INSERT INTO c_typdph (xx, sadzba, kvoddiel) VALUES ('E0', 0, 'A0');
INSERT INTO c_typdph (xx, sadzba, kvoddiel) VALUES ('E20', 20, 'A1');
INSERT INTO c_typdph (xx, sadzba, kvoddiel) VALUES ('E20S', 20, 'C1');

INSERT INTO tovary (xx, nazov, pozn, fo_alergeny, vyrobca, mj, jmj, sadzba_dph, jkoef) VALUES ('EOS1', 'Jablko', 'Sladké', 'žiadne', 'EOSV', 'kg', 'g', 20, 0.5);
INSERT INTO tovary (xx, nazov, mj, sadzba_dph) VALUES ('EOS2', 'Hruška', 'ks', 20);
INSERT INTO tovbarcode (xx, kod, barcode) VALUES ('EOSB1', 'EOS1', '8589000000011');
INSERT INTO c_skcenskup (xx, mena) VALUES ('EOSC', 'EUR');
INSERT INTO c_skakcie (xx, nazov) VALUES ('EAK', 'Jarná akcia');
INSERT INTO c_skakcie (xx, nazov) VALUES ('EAKX', 'Na zmenu');
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph) VALUES ('EOSP1', 'EOS1', 'EOSC', 'A', DATE '2000-01-01', DATE '2099-12-31', 1.5, 1.8, 20);
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, zl_t, akcia) VALUES ('EOSP2', 'EOS1', 'EOSC', 'B', DATE '2000-01-01', DATE '2099-12-31', 1.5, 1.62, 20, 10, 'EAK');
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, adresa) VALUES ('EOSP3', 'EOS1', 'EOSC', 'D', DATE '2000-01-01', DATE '2099-12-31', 1, 1.2, 20, 'P1');
INSERT INTO tovceny (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph) VALUES ('EOSP4', 'EOS1', 'EOSC', 'A', DATE '2000-01-01', DATE '2001-12-31', 0.1, 0.12, 20);
-- 32 goods under one barcode: the price checker lists 30 of them
INSERT INTO tovary (xx, nazov, sadzba_dph) SELECT 'EOSM' || LPAD(X, 2, '0'), 'Multi ' || LPAD(X, 2, '0'), 20 FROM SYSTEM_RANGE(1, 32);
INSERT INTO tovbarcode (xx, kod, barcode) SELECT 'EOSBM' || X, 'EOSM' || LPAD(X, 2, '0'), 'EOSMULTI' FROM SYSTEM_RANGE(1, 32);

INSERT INTO obph (xx, druhdok, cdok, datum) VALUES ('EOSO1', 'EOB', 41, DATE '2025-02-01');
INSERT INTO obph (xx, druhdok, cdok, datum) VALUES ('EOSO2', 'EOB', 99, DATE '2024-12-31');

-- delivery notes to invoice, and the invoice EFP/2400099 of EOSDL0 to cancel
INSERT INTO skladh (xx, datum, druhdok, cdok, kategoria, firma, rsstav) VALUES ('EOSDL1', DATE '2025-03-01', 'EDL', 1, 'D', 'EOSF', '1');
INSERT INTO skladh (xx, datum, druhdok, cdok, kategoria, firma, rsstav) VALUES ('EOSDL2', DATE '2025-03-05', 'EDL', 2, 'D', 'EOSF', '1');
INSERT INTO skladh (xx, datum, druhdok, cdok, kategoria, firma, rsstav) VALUES ('EOSDL3', DATE '2025-03-05', 'EDL', 3, 'D', 'EOSV', '1');
INSERT INTO skladr (xx, xh, xn, druhdok, kod, mnv, cm_bdph, cm_suma, sadzba_dph, mena) VALUES ('EOSDL1R1', 'EOSDL1', 1, 'EDL', 'EOS1', 10, 10, 100, 20, 'EUR');
INSERT INTO skladr (xx, xh, xn, druhdok, kod, mnv, cm_bdph, cm_suma, sadzba_dph, mena) VALUES ('EOSDL2R1', 'EOSDL2', 1, 'EDL', 'EOS1', 5, 10, 50, 20, 'EUR');
INSERT INTO skladr (xx, xh, xn, druhdok, kod, mnv, cm_bdph, cm_suma, sadzba_dph, mena) VALUES ('EOSDL2R2', 'EOSDL2', 2, 'EDL', 'EOS2', 1, 10, 10, 0, 'EUR');
INSERT INTO skladr (xx, xh, xn, druhdok, kod, mnv, cm_bdph, cm_suma, sadzba_dph, mena) VALUES ('EOSDL3R1', 'EOSDL3', 1, 'EDL', 'EOS2', 1, 10, 10, 20, 'EUR');
INSERT INTO skladh (xx, xp, datum, druhdok, cdok, kategoria, firma, vs_uhrady, popis, rsstav, ddtyp, ddxx) VALUES ('EOSDL0', '0', DATE '2024-03-01', 'EDL', 5, 'D', 'EOSF', '555', 'Predaj', '1', 'A', 'EOSFA0');
INSERT INTO skladr (xx, xh, xn, druhdok, cdok, datum, sklad, kod, mnv, cm_bdph, cm_suma, cd_cena, cd_suma, uc_bdph, uc_suma, sadzba_dph, mena, str, info_flag)
  VALUES ('EOSDL0R1', 'EOSDL0', 1, 'EDL', 5, DATE '2024-03-01', 'EOS', 'EOS1', 10, 1.5, 15, 1.8, 18, 1, 10, 20, 'EUR', 'S01', 'N');
INSERT INTO skladr (xx, xh, xn, druhdok, cdok, datum, sklad, kod, mnv, cm_bdph, cm_suma, cd_cena, cd_suma, sadzba_dph, mena, info_flag)
  VALUES ('EOSDL0R2', 'EOSDL0', 2, 'EDL', 5, DATE '2024-03-01', 'EOS', 'EOS2', 4, 2.5, 10, 3, 12, 20, 'EUR', 'N');
INSERT INTO skladh (xx, datum, druhdok, cdok, kategoria, firma) VALUES ('EOSDS1', SYSDATE, 'EDS', 7, 'D', 'EOSF');
INSERT INTO fav (xx, xp, df, faktc, firma, d_vystav, vs, sumuhr, uicdph, objcis, f_dph68) VALUES ('EOSFA0', '0', 'EFP', '2400099', 'EOSF', DATE '2024-03-01', '2400099', 30, 'SK2020123456', 'OBJ-7', 'A');
INSERT INTO favrozuct (xh, xn, typ, skladhxx) VALUES ('EOSFA0', 1, 'X', 'EOSDL0');
