SET SCHEMA EKO;
INSERT INTO api_collector (xx, nazov, sklad, fixny_sklad, povolit_str, povolit_zak, povolit_kp, druhy_obp, druhy_obv, druhy_ext, druhy_skl,
  obpstav_view, obpstav_work, obpstav_done, druh_a, druh_b, censkup, flt_tovary)
  VALUES ('PDA1', 'Kolektor 1', 'KS1', 'A', 'A', 'A', 'A', 'KOP,KOR', 'KOV', 'KEX', 'KPR,KVY', '1', '2', '3', 'KEA', 'KEB', 'KC', 'T.xx LIKE ''K%''');
INSERT INTO api_collector (xx, nazov, sklad) VALUES ('PDA2', 'Kolektor 2', 'KS2');
INSERT INTO tn_cfg (kluc, hodnota) VALUES ('CFG_SKLAD', 'RS_ON{1} RS_SARZA{1} RS_D_VYROBA{1} RS_D_SPOTREBA{1} RS_MIESTO{1} RS_SSCC{1}');
INSERT INTO c_sklady (xx, nazov, neaktivna, f_rs) VALUES ('KS1', 'Sklad K1', NULL, 'ABD'), ('KS2', 'Sklad K2', NULL, NULL), ('KS3', 'Zrušený', 'A', NULL);
INSERT INTO c_str (xx, nazov, neaktivna) VALUES ('KS', 'Stredisko K', NULL), ('KSX', 'Zrušené', 'A');
INSERT INTO c_zak (xx, nazov) VALUES ('KZ', 'Zákazka K');
INSERT INTO c_kp (xx, nazov) VALUES ('KK', 'Kalkulácia K');
INSERT INTO c_skmiesto (xx, nazov, sklad) VALUES ('KA1', 'Regál A1', 'KS1'), ('KA2', 'Regál A2', 'KS1'), ('KA3', 'Regál A3', 'KS1'),
  ('KB1', 'Regál B1', 'KS2'), ('KX0', 'Bez skladu', NULL);
INSERT INTO c_skdok (xx, kategoria) VALUES ('ZM', 'I'), ('KPR', 'A'), ('KVY', 'B');
INSERT INTO c_obp (xx, rezerv) VALUES ('KOP', NULL), ('KOR', 'A');
INSERT INTO tovary (xx, xc, nazov, mj, mjbal, balenie, mjpal, paleta, lokacia, neaktivna, flg_rs, jhm, jobj, part_no, kategoria, vyrcislo) VALUES
  ('K1', 1, 'Koláč', 'ks', 'kar', 6, 'pal', 120, 'L-05', NULL, 'AD', 0.5, 0.001, 'P-1', 'T', NULL),
  ('K2', 1, 'Cukor', 'kg', NULL, NULL, NULL, NULL, 'L-01', NULL, NULL, 1, NULL, NULL, NULL, NULL),
  ('K3', 1, 'Kamera', 'ks', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'T', 'A'),
  ('K4', 1, 'Vyradený', 'ks', NULL, NULL, NULL, NULL, NULL, 'A', NULL, NULL, NULL, NULL, 'T', NULL),
  ('K5', 1, 'Soľ', 'kg', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
  ('X1', 1, 'Mimo filtra', 'ks', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'T', NULL);
INSERT INTO tovbarcode (xx, kod, barcode, balenie, hlavny) VALUES ('KB1', 'K1', '8580000000011', NULL, 'A'), ('KB2', 'K1', '8580000000028', 'A', NULL),
  ('KB3', 'K1', '8580000000035', 'B', NULL), ('KB4', 'K3', '8580000000042', NULL, 'A'), ('KB5', 'K1', '8580000000099', NULL, NULL),
  ('KB6', 'K2', '8580000000099', NULL, NULL);
INSERT INTO tovceny (xx, kod, censkup, typceny, cm_bdph, cm_sdph, zl_t, sadzba_dph, datum_od, datum_do) VALUES
  ('KC1', 'K1', 'KC', 'A', 10, 12, 0, 20, TRUNC(SYSDATE) - 10, TRUNC(SYSDATE) + 10),
  ('KC2', 'K1', 'KC', 'B', 11, 13.2, 20, 20, TRUNC(SYSDATE) - 5, TRUNC(SYSDATE) + 10),
  ('KC3', 'K1', 'KC', 'A', 5, 6, 0, 20, TRUNC(SYSDATE) - 10, TRUNC(SYSDATE) - 1);
INSERT INTO skdisp (kod, sklad, disp) VALUES ('K1', 'KS1', 100);
INSERT INTO rsstav (kod, sklad, miesto, stav, sarza, d_vyroba, d_spotreba) VALUES
  ('K1', 'KS1', 'KA1', 50, 'S1', TRUNC(SYSDATE) - 100, TRUNC(SYSDATE) + 100),
  ('K1', 'KS1', 'KA2', 10, 'S2', TRUNC(SYSDATE) - 50, TRUNC(SYSDATE) + 10),
  ('K2', 'KS1', 'KA2', 0, NULL, NULL, NULL),
  ('K1', 'KS2', 'KB1', 5, NULL, NULL, NULL);
INSERT INTO firmy (xx, firma, pobocka, nazov1, nazov2, delivery_company, minexp) VALUES ('KF1', 'KF1', NULL, 'Firma', 's.r.o.', NULL, 30),
  ('KF1.P1', 'KF1', 'P1', 'Firma', NULL, 'Pobočka Nitra', NULL);
INSERT INTO obph (xx, xc, datum, druhdok, cdok, rsstav, firma, popis, delivery_company) VALUES
  ('KOBP1', 1, TRUNC(SYSDATE), 'KOP', 1, '1', 'KF1', 'Objednávka 1', 'Odberateľ'),
  ('KOBP2', 1, TRUNC(SYSDATE), 'KOR', 2, '1', NULL, NULL, NULL),
  ('KOBP3', 1, TRUNC(SYSDATE), 'KOP', 3, '2', NULL, NULL, NULL),
  ('KOBP4', 1, TRUNC(SYSDATE), 'KOP', 4, '1', NULL, NULL, NULL),
  ('KOBP5', 1, TRUNC(SYSDATE), 'KOP', 5, '1', NULL, 'Pôvodný', NULL);
INSERT INTO obpr (xx, xh, xn, sklad, kod, mnzost, mnrez, blok) VALUES
  ('KOBPR1', 'KOBP1', 1, 'KS1', 'K1', 10, NULL, NULL), ('KOBPR2', 'KOBP1', 2, NULL, 'K2', 4, NULL, NULL),
  ('KOBPR3', 'KOBP1', 3, 'KS1', 'K3', 1, NULL, 'H'), ('KOBPR4', 'KOBP2', 1, 'KS1', 'K1', 10, 6, NULL),
  ('KOBPR5', 'KOBP3', 1, 'KS1', 'K1', 1, NULL, NULL), ('KOBPR6', 'KOBP4', 1, 'KS2', 'K1', 1, NULL, NULL),
  ('KOBPR7', 'KOBP5', 1, 'KS1', 'K1', 5, NULL, NULL), ('KOBPR8', 'KOBP1', 4, 'KS2', 'K1', 2, NULL, NULL);
INSERT INTO obps (xx, xh, obphxx, xn, kod, mn, f_dl) VALUES ('KOBPS1', 'KOBPR1', 'KOBP1', 1, 'K1', 3, NULL), ('KOBPS2', 'KOBPR1', 'KOBP1', 2, 'K1', 2, 'DL1');
INSERT INTO obvh (xx, datum, druhdok, cdok, stav, firma, pobocka, popis) VALUES ('KOBV1', TRUNC(SYSDATE), 'KOV', 1, '1', 'KF1', 'P1', 'Výdaj');
INSERT INTO obvr (xx, xh, xn, sklad, kod, mnzost, str, zak, kp) VALUES ('KOBVR1', 'KOBV1', 1, 'KS1', 'K1', 5, 'KS', 'KZ', 'KK');
INSERT INTO extdokh (xx, datum, druhdok, cislo, stav, sklad, poznamka, firma) VALUES ('KEXT1', TRUNC(SYSDATE), 'KEX', 'E-1', '1', NULL, 'Externý', 'KF1');
INSERT INTO extdokr (xx, xh, xn, kod, mn) VALUES ('KEXTR1', 'KEXT1', 1, 'K2', 3);
INSERT INTO skladh (xx, xc, datum, druhdok, cdok, kategoria, rsstav, firma, popis) VALUES
  ('KSKH1', 1, TRUNC(SYSDATE), 'KPR', 1, 'A', '1', 'KF1', 'Príjem'),
  ('KSKH2', 1, TRUNC(SYSDATE), 'KVY', 5, 'B', '1', 'KF1', NULL),
  ('KSKH3', 1, TRUNC(SYSDATE), 'KPR', 2, 'A', '1', NULL, NULL),
  ('KSKH4', 1, TRUNC(SYSDATE), 'KPR', 3, 'A', '3', NULL, NULL),
  ('KSKH5', 1, TRUNC(SYSDATE), 'KVY', 6, 'B', '3', NULL, NULL),
  ('KZM1', 1, TRUNC(SYSDATE), 'ZM', 7, 'I', '0', NULL, 'Presun');
INSERT INTO skladr (xx, xh, xn, datum, sklad, kod, mnp, mnv, info_flag) VALUES
  ('KSKR1', 'KSKH1', 1, TRUNC(SYSDATE), 'KS1', 'K1', 10, 0, 'N'), ('KSKR2', 'KSKH1', 2, TRUNC(SYSDATE), 'KS1', 'K2', 4, 0, NULL),
  ('KSKR3', 'KSKH1', 3, TRUNC(SYSDATE), 'KS1', 'K1', 1, 0, 'A'), ('KSKR4', 'KSKH2', 2, TRUNC(SYSDATE), 'KS1', 'K1', 0, 4, NULL),
  ('KSKR5', 'KSKH2', 1, TRUNC(SYSDATE), 'KS1', 'K2', 0, 2, NULL), ('KSKR6', 'KSKH3', 1, TRUNC(SYSDATE), 'KS2', 'K1', 1, 0, NULL),
  ('KSKR7', 'KSKH4', 1, TRUNC(SYSDATE), 'KS1', 'K3', 2, 0, NULL), ('KSKR8', 'KSKH5', 1, TRUNC(SYSDATE), 'KS1', 'K3', 0, 1, NULL);
INSERT INTO sktrackh (xx, xh, status, datum, poznamka) VALUES ('KTR1', 'KSKH1', '0', TRUNC(SYSDATE), 'Sledovanie'), ('KTR2', 'KSKH2', '1', TRUNC(SYSDATE), NULL);
