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

-- ===== Files and documents: the catalogue of DocumentsCore =====
CREATE TABLE documents (
  modul          VARCHAR2(30)   NOT NULL,
  origxx         VARCHAR2(60)   NOT NULL,
  druh           VARCHAR2(30)   NOT NULL,
  nazov          VARCHAR2(250)  NOT NULL,
  popis          VARCHAR2(250),
  file_size      NUMBER(15,0),
  file_modified  DATE,
  xo             VARCHAR2(60),
  xd             DATE,
  deleted        VARCHAR2(1),
  url            VARCHAR2(1000),
  CONSTRAINT documents_pk PRIMARY KEY (modul, origxx, druh, nazov)
);
