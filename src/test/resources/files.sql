-- Katalóg dokumentov pred rebuildCatalog: riadok s URL ostáva, riadok bez súboru zmizne, iný modul ostáva
INSERT INTO EKO.DOCUMENTS (modul, origxx, druh, nazov, url) VALUES ('REB', 'W1', 'LINK', 'web', 'http://tangram.sk');
INSERT INTO EKO.DOCUMENTS (modul, origxx, druh, nazov, popis) VALUES ('REB', 'S1', 'VIEW', 'stale.jpg', 'bez súboru');
INSERT INTO EKO.DOCUMENTS (modul, origxx, druh, nazov, popis) VALUES ('REB2', 'S1', 'VIEW', 'stale.jpg', 'iný modul');
