-- EKO database of Tangram EOS in its plainest working form: Oracle DDL that H2 in Oracle mode also accepts.
-- Created as user EKO (stubs/oracle-xe.sh, the tests). Each area appends its own section below.

-- ===== Schema (H2: Oracle's user EKO is a schema here; everything below lands in it) =====
CREATE SCHEMA EKO;
SET SCHEMA EKO;

-- ===== Core: start (SchemaInfo) and logins (Access) =====
CREATE TABLE verzie (
  projekt  VARCHAR2(10),
  verzia   NUMBER(6,2)
);
INSERT INTO verzie (projekt, verzia) VALUES ('EKO', 25.01);

CREATE TABLE api_clients (
  xx     VARCHAR2(30) NOT NULL PRIMARY KEY,
  nazov  VARCHAR2(100),
  psw    VARCHAR2(100)
);

CREATE TABLE pckasalist (
  xx         VARCHAR2(30) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(100),
  neaktivna  VARCHAR2(1)
);

CREATE TABLE api_collector (
  xx            VARCHAR2(30) NOT NULL PRIMARY KEY,
  nazov         VARCHAR2(100),
  sklad         VARCHAR2(10),
  fixny_sklad   VARCHAR2(1),
  povolit_str   VARCHAR2(1),
  povolit_zak   VARCHAR2(1),
  povolit_kp    VARCHAR2(1),
  druhy_obp     VARCHAR2(250),
  druhy_obv     VARCHAR2(250),
  druhy_ext     VARCHAR2(250),
  druhy_skl     VARCHAR2(250),
  obpstav_view  VARCHAR2(2),
  obpstav_work  VARCHAR2(2),
  obpstav_done  VARCHAR2(2),
  druh_a        VARCHAR2(10),
  druh_b        VARCHAR2(10),
  druh_c        VARCHAR2(10),
  druh_f        VARCHAR2(10),
  druh_g        VARCHAR2(10),
  druh_miesto   VARCHAR2(10),
  censkup       VARCHAR2(10),
  kluc          VARCHAR2(60),
  flt_tovary    VARCHAR2(2000)
);

-- ===== Food and vending: canteens, menus, orders, accounts, survey, vending machines (FoodCore, OrderCreator, VendingCore) =====
-- The FOOD schema is the EOS one unless config.xml names another (schema_food). Minutes after midnight: NUMBER(4,0).
CREATE SEQUENCE fo_obj_seq START WITH 1;
CREATE SEQUENCE fo_trans_seq START WITH 1;

CREATE TABLE tn_prm (
  xx      VARCHAR2(60),
  valstr  VARCHAR2(255)
);

CREATE TABLE tovary (  -- shared
  xx       VARCHAR2(30) NOT NULL PRIMARY KEY,
  fo_menu  VARCHAR2(1)
);

CREATE TABLE tovceny (  -- shared
  kod       VARCHAR2(30),
  censkup   VARCHAR2(10),
  typceny   VARCHAR2(1),
  datum_od  DATE,
  datum_do  DATE,
  cm_bdph   NUMBER(18,5),
  cm_sdph   NUMBER(18,5),
  zl_t      NUMBER(8,4)
);

CREATE TABLE su_naroky (
  osc     VARCHAR2(20),
  uo      VARCHAR2(6),
  prenos  NUMBER(5,0)
);

CREATE TABLE fo_str (
  xx     VARCHAR2(10),
  nazov  VARCHAR2(60)
);

CREATE TABLE fo_zam (
  xx         VARCHAR2(20),
  meno       VARCHAR2(100),
  datumz     DATE,
  datumk     DATE,
  str        VARCHAR2(10),
  miesto     VARCHAR2(10),
  publicmsg  VARCHAR2(255),
  kartatyp   VARCHAR2(1),
  csnj       VARCHAR2(10),
  csjedlo    VARCHAR2(10),
  cstovar    VARCHAR2(10),
  limtd      NUMBER(12,2),
  limtm      NUMBER(12,2),
  limjd      NUMBER(5,0),
  limjm      NUMBER(5,0),
  prava      VARCHAR2(10)
);

CREATE TABLE fo_karty (
  xx     VARCHAR2(30),
  osc    VARCHAR2(20),
  popis  VARCHAR2(255),
  xc     NUMBER(10,0) DEFAULT 0,
  xuo    VARCHAR2(30),
  xud    DATE
);

CREATE TABLE fo_miesto (
  xx           VARCHAR2(10),
  nazov        VARCHAR2(60),
  f_objtyp     VARCHAR2(1),
  druhvydaja1  VARCHAR2(10),
  druhvydaja2  VARCHAR2(10),
  druhvydaja3  VARCHAR2(10),
  druhvydaja4  VARCHAR2(10),
  druhvydaja5  VARCHAR2(10),
  druhvydaja6  VARCHAR2(10)
);

CREATE TABLE fo_druhvydaja (
  xx         VARCHAR2(10),
  nazov      VARCHAR2(60),
  casvydajz  NUMBER(4,0),
  casvydajk  NUMBER(4,0),
  casuzav    NUMBER(4,0),
  denuzav    NUMBER(3,0),
  panazov    VARCHAR2(60),
  pbnazov    VARCHAR2(60),
  pcnazov    VARCHAR2(60),
  pdnazov    VARCHAR2(60),
  penazov    VARCHAR2(60),
  pfnazov    VARCHAR2(60),
  papovinny  VARCHAR2(1),
  pbpovinny  VARCHAR2(1),
  pcpovinny  VARCHAR2(1),
  pdpovinny  VARCHAR2(1),
  pepovinny  VARCHAR2(1),
  pfpovinny  VARCHAR2(1)
);

CREATE TABLE fo_menuh (
  xx          VARCHAR2(20),
  datum       DATE,
  druhvydaja  VARCHAR2(10),
  popis       VARCHAR2(255)
);

CREATE TABLE fo_menur (
  xh         VARCHAR2(20),
  px         VARCHAR2(1),
  riadok     NUMBER(3,0),
  kod_vyuct  VARCHAR2(30),
  kod        VARCHAR2(30),
  nazov      VARCHAR2(100),
  popis      VARCHAR2(255),
  alergeny   VARCHAR2(60),
  hmotnost   VARCHAR2(60),
  flg_stop   VARCHAR2(1)
);

CREATE TABLE fo_volne (
  datum       DATE,
  miesto      VARCHAR2(10),
  druhvydaja  VARCHAR2(10),
  px          VARCHAR2(1),
  riadok      NUMBER(3,0),
  pocet       NUMBER(5,0),
  vydane      NUMBER(5,0),
  xc          NUMBER(10,0) DEFAULT 0
);

CREATE TABLE fo_objh (
  xx          VARCHAR2(16) NOT NULL PRIMARY KEY,
  xio         VARCHAR2(30),
  xid         DATE,
  xuo         VARCHAR2(30),
  xud         DATE,
  xc          NUMBER(10,0) DEFAULT 0,
  osc         VARCHAR2(20),
  str         VARCHAR2(10),
  miesto      VARCHAR2(10),
  datum       DATE,
  druhvydaja  VARCHAR2(10),
  volne       VARCHAR2(1),
  vydana      VARCHAR2(1),
  storno      VARCHAR2(1),
  burza       VARCHAR2(1),
  suma        NUMBER(12,2),
  nsuma       NUMBER(12,2),
  dsuma       NUMBER(12,2),
  da          NUMBER(3,0),
  db          NUMBER(3,0),
  dc          NUMBER(3,0),
  dd          NUMBER(3,0),
  de          NUMBER(3,0),
  df          NUMBER(3,0),
  transakcia  VARCHAR2(10)
);

CREATE TABLE fo_objr (
  xh         VARCHAR2(16),
  xx         VARCHAR2(16),
  xio        VARCHAR2(30),
  xid        DATE,
  px         VARCHAR2(1),
  riadok     NUMBER(3,0),
  kod        VARCHAR2(30),
  kod_vyuct  VARCHAR2(30),
  cena       NUMBER(12,2),
  cs         VARCHAR2(10),
  dotacia    VARCHAR2(1)
);

-- xx: a number of fo_trans_seq, or 'V' and the vending transid; a repeated one must fail (ORA-00001)
CREATE TABLE fo_trans (
  xx         VARCHAR2(10) NOT NULL PRIMARY KEY,
  xio        VARCHAR2(30),
  xid        DATE,
  xuo        VARCHAR2(30),
  xud        DATE,
  xc         NUMBER(10,0) DEFAULT 0,
  origmodul  VARCHAR2(1),
  druh       VARCHAR2(1),
  device     VARCHAR2(30),
  objxx      VARCHAR2(16),
  pckasaxx   VARCHAR2(30),
  datum      DATE,
  cas        NUMBER(4,0),
  osc        VARCHAR2(20),
  karta      VARCHAR2(30),
  str        VARCHAR2(10),
  popis      VARCHAR2(60),
  suma       NUMBER(12,2),
  nsuma      NUMBER(12,2),
  dsuma      NUMBER(12,2),
  da         NUMBER(3,0),
  db         NUMBER(3,0),
  dc         NUMBER(3,0),
  dd         NUMBER(3,0),
  de         NUMBER(3,0),
  df         NUMBER(3,0),
  storno     VARCHAR2(1)
);

CREATE TABLE fo_anketaq (
  xx      VARCHAR2(10),
  nazov   VARCHAR2(100),
  text    VARCHAR2(2000),
  typ     VARCHAR2(10),
  datumz  DATE,
  datumk  DATE
);

CREATE TABLE fo_anketar (
  xh       VARCHAR2(10),
  xx       VARCHAR2(16),
  xio      VARCHAR2(30),
  xid      DATE,
  datum    DATE,
  odpoved  VARCHAR2(2000),
  osc      VARCHAR2(20)
);

CREATE TABLE fo_vendr (
  xh    VARCHAR2(30),
  slot  VARCHAR2(10),
  kod   VARCHAR2(30)
);
