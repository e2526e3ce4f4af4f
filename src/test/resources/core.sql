INSERT INTO EKO.API_CLIENTS (xx, nazov, psw) VALUES ('TEST', 'Testovací klient', 'heslo');
INSERT INTO EKO.API_CLIENTS (xx, nazov, psw) VALUES ('MENO', 'Pôvodný názov', 'heslo');
INSERT INTO EKO.PCKASALIST (xx, nazov, neaktivna) VALUES ('K1', 'Pokladňa 1', NULL);
INSERT INTO EKO.PCKASALIST (xx, nazov, neaktivna) VALUES ('K2', 'Pokladňa 2', 'A');
INSERT INTO EKO.API_COLLECTOR (xx, nazov) VALUES ('Z1', 'Zberač 1');
