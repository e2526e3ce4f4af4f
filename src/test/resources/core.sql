INSERT INTO EKO.API_CLIENTS (xx, nazov, psw) VALUES ('TEST', 'Testovací klient', 'heslo');
