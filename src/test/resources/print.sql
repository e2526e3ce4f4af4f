-- Tlač faktúr: faktúra v EUR (2 dodacie listy, sadzby 23 a 5 %), faktúra v CZK (1 dodací list, 21 a 12 %), PCKASA doklad k prvej
SET SCHEMA EKO;
MERGE INTO adresa (xx, ico, dicdu, icdph, register, nazov1, ulica, mesto, psc, stat, telefon, email) KEY (xx) VALUES
 ('0', '36111222', '2020111222', 'SK2020123456,CZ12345678', 'OR Žilina, vložka 1234/L', 'Tangram Obchod s.r.o.', 'Štúrova 12', 'Žilina', '01001', 'SK', '041 5000 111', 'predaj@tangram.sk');
MERGE INTO c_staty (xx, nazov, name, isoa3) KEY (xx) VALUES ('SK', 'Slovensko', 'Slovakia', 'SVK'), ('CZ', 'Česko', 'Czechia', 'CZE');
INSERT INTO tngsys.tnglogins (loginname, fullname, phone, email) VALUES ('PRNUSER', 'Jana Kováčová', '0905 111 222', 'jana@tangram.sk');
INSERT INTO firmy (xx, firma, nazov1, ulica, mesto, psc, stat, ico, dicdu, icdph) VALUES
 ('PRNODB', 'PRNODB', 'Kvetinárstvo Ľalia s.r.o.', 'Námestie SNP 5', 'Banská Bystrica', '97401', 'SK', '44555666', '2022555666', 'SK2022555666'),
 ('PRNCZ', 'PRNCZ', 'Pekařství Řehoř s.r.o.', 'Dlouhá 7', 'Brno', '60200', 'CZ', '27111222', 'CZ27111222', NULL);
INSERT INTO tovary (xx, nazov, mj) VALUES ('PRN-KAVA', 'Káva zrnková 1 kg', 'ks'), ('PRN-DZEM', 'Čučoriedkový džem', 'ks'),
 ('PRN-SALKA', 'Šálka porcelánová', 'ks'), ('PRN-PIVO', 'Pivo ležák 0,5 l', 'ks'), ('PRN-CHLEB', 'Chléb žitný', 'ks');
INSERT INTO c_dfv (xx, nadpis) VALUES ('PRNFV', 'Faktúra - daňový doklad'), ('PRNFC', 'Faktura - daňový doklad');
INSERT INTO c_fin (xx, bankpob, bankswift, bankiban, bankucet, bankkod) VALUES
 ('PRNSK', 'Tatra banka, a.s.', 'TATRSKBX', 'SK3112000000198742637541', '2621234567', '1100'),
 ('PRNCZ', 'Česká spořitelna, a.s.', 'GIBACZPX', 'CZ6508000000192000145399', '19-2000145399', '0800');
INSERT INTO skladh (xx, druhdok, cdok, datum, firma, ddtyp, ddxx) VALUES
 ('PRN-DL1', 'DLV', 101, DATE '2026-03-02', 'PRNODB', 'A', 'PRN-FAV-EUR'),
 ('PRN-DL2', 'DLV', 102, DATE '2026-03-05', 'PRNODB', 'A', 'PRN-FAV-EUR'),
 ('PRN-DL3', 'DLV', 103, DATE '2026-03-06', 'PRNCZ', 'A', 'PRN-FAV-CZK');
INSERT INTO skladr (xx, xh, xn, kod, sklad, mnv, cm_bdph, cm_suma, cd_cena, sadzba_dph, flg_dph) VALUES
 ('PRN-R1', 'PRN-DL1', 1, 'PRN-KAVA', '01', 2, 15, 30, 18.45, 23, 'A'),
 ('PRN-R2', 'PRN-DL1', 2, 'PRN-DZEM', '01', 4, 2.5, 10, 2.625, 5, 'A'),
 ('PRN-R3', 'PRN-DL2', 1, 'PRN-SALKA', '01', 3, 5, 15, 6.15, 23, 'A'),
 ('PRN-R4', 'PRN-DL3', 1, 'PRN-PIVO', '01', 10, 30, 300, 36.3, 21, 'A'),
 ('PRN-R5', 'PRN-DL3', 2, 'PRN-CHLEB', '01', 2, 40, 80, 44.8, 12, 'A');
INSERT INTO fav (xx, xp, df, faktc, firma, uicdph, vs, ks, objcis, c_kodbuctu, d_vystav, d_zdanpl, d_splatn, c, scmbd, scmdan, scmzao, scmuhr, sp_uhrady, xio) VALUES
 ('PRN-FAV-EUR', '0', 'PRNFV', '2026000101', 'PRNODB', 'SK2020111222', '2026000101', '0308', 'OBJ-77', 'PRNSK', DATE '2026-03-06', DATE '2026-03-05', DATE '2026-03-20', 'EUR', 55, 10.85, 0, 65.85, 'P', 'PRNUSER'),
 ('PRN-FAV-CZK', '0', 'PRNFC', '2026000102', 'PRNCZ', 'SK2020111222', '2026000102', NULL, NULL, 'PRNCZ', DATE '2026-03-06', DATE '2026-03-06', DATE '2026-03-20', 'CZK', 380, 72.6, 0, 452.6, 'P', 'PRNUSER');
INSERT INTO favrozuct (xh, xn, typ, skladhxx, sadzba_dph, flg_dph, scmbd, scmdan) VALUES
 ('PRN-FAV-EUR', 1, 'X', 'PRN-DL1', NULL, NULL, NULL, NULL), ('PRN-FAV-EUR', 2, 'X', 'PRN-DL2', NULL, NULL, NULL, NULL),
 ('PRN-FAV-EUR', 3, 'D', NULL, 23, 'A', 45, 10.35), ('PRN-FAV-EUR', 4, 'D', NULL, 5, 'A', 10, 0.5),
 ('PRN-FAV-CZK', 1, 'X', 'PRN-DL3', NULL, NULL, NULL, NULL),
 ('PRN-FAV-CZK', 2, 'D', NULL, 21, 'A', 300, 63), ('PRN-FAV-CZK', 3, 'D', NULL, 12, 'A', 80, 9.6);
INSERT INTO pckasadokh (xx, kasa, datum, suma, flgodpis) VALUES ('PRN-POS-1', 'K1', DATE '2026-03-02', 49.95, 'PRN-DL1');
