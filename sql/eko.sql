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

-- ===== Collector: code lists, items, templates, warehouse documents, places, location changes, tracker, serial numbers =====
CREATE TABLE tn_cfg (  -- shared
  kluc     VARCHAR2(60) NOT NULL PRIMARY KEY,
  hodnota  VARCHAR2(4000)
);

CREATE TABLE tn_msg (  -- shared
  xx      VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc      NUMBER(10),
  xio     VARCHAR2(30),
  xid     DATE,
  code    VARCHAR2(60),
  datain  VARCHAR2(4000)
);

CREATE TABLE c_sklady (  -- shared
  xx         VARCHAR2(10) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(60),
  neaktivna  VARCHAR2(1),
  f_rs       VARCHAR2(10)
);

CREATE TABLE c_str (
  xx         VARCHAR2(10) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(60),
  neaktivna  VARCHAR2(1)
);

CREATE TABLE c_zak (
  xx         VARCHAR2(20) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(60),
  neaktivna  VARCHAR2(1)
);

CREATE TABLE c_kp (
  xx         VARCHAR2(10) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(60),
  neaktivna  VARCHAR2(1)
);

CREATE TABLE c_skmiesto (
  xx         VARCHAR2(20) NOT NULL PRIMARY KEY,
  nazov      VARCHAR2(60),
  sklad      VARCHAR2(10),
  neaktivna  VARCHAR2(1)
);

CREATE TABLE c_skdok (  -- shared
  xx         VARCHAR2(10) NOT NULL PRIMARY KEY,
  kategoria  VARCHAR2(1)
);

CREATE TABLE c_obp (
  xx      VARCHAR2(10) NOT NULL PRIMARY KEY,
  rezerv  VARCHAR2(1)
);

CREATE TABLE tovary (  -- shared
  xx         VARCHAR2(20) NOT NULL PRIMARY KEY,
  xc         NUMBER(10),
  xuo        VARCHAR2(30),
  xud        DATE,
  nazov      VARCHAR2(100),
  nazovplu   VARCHAR2(250),
  mj         VARCHAR2(10),
  mjbal      VARCHAR2(10),
  balenie    NUMBER(15,4),
  mjpal      VARCHAR2(10),
  paleta     NUMBER(15,4),
  lokacia    VARCHAR2(30),
  neaktivna  VARCHAR2(1),
  flg_rs     VARCHAR2(10),
  jhm        NUMBER(15,4),
  jobj       NUMBER(15,6),
  part_no    VARCHAR2(60),
  kategoria  VARCHAR2(1),
  vyrcislo   VARCHAR2(1)
);

CREATE TABLE tovbarcode (  -- shared
  xx       VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc       NUMBER(10),
  xio      VARCHAR2(30),
  xid      DATE,
  kod      VARCHAR2(20),
  barcode  VARCHAR2(60),
  balenie  VARCHAR2(1),
  hlavny   VARCHAR2(1)
);

CREATE TABLE tovceny (  -- shared
  xx          VARCHAR2(16) NOT NULL PRIMARY KEY,
  kod         VARCHAR2(20),
  censkup     VARCHAR2(10),
  typceny     VARCHAR2(1),
  cm_bdph     NUMBER(15,4),
  cm_sdph     NUMBER(15,4),
  zl_t        NUMBER(7,2),
  sadzba_dph  NUMBER(5,2),
  datum_od    DATE,
  datum_do    DATE
);

CREATE TABLE skdisp (
  kod    VARCHAR2(20),
  sklad  VARCHAR2(10),
  disp   NUMBER(15,4)
);

CREATE TABLE rsstav (
  kod         VARCHAR2(20),
  sklad       VARCHAR2(10),
  miesto      VARCHAR2(20),
  stav        NUMBER(15,4),
  sarza       VARCHAR2(30),
  d_vyroba    DATE,
  d_spotreba  DATE
);

CREATE TABLE firmy (  -- shared
  xx                  VARCHAR2(30) NOT NULL PRIMARY KEY,
  firma               VARCHAR2(20),
  pobocka             VARCHAR2(20),
  nazov1              VARCHAR2(100),
  nazov2              VARCHAR2(100),
  delivery_company    VARCHAR2(100),
  delivery_firstname  VARCHAR2(60),
  delivery_lastname   VARCHAR2(60),
  minexp              NUMBER(3)
);

CREATE TABLE obph (  -- shared
  xx                  VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc                  NUMBER(10),
  xuo                 VARCHAR2(30),
  xud                 DATE,
  datum               DATE,
  druhdok             VARCHAR2(10),
  cdok                NUMBER(10),
  rsstav              VARCHAR2(2),
  vyba                VARCHAR2(1),
  firma               VARCHAR2(20),
  pobocka             VARCHAR2(20),
  popis               VARCHAR2(250),
  delivery_company    VARCHAR2(100),
  delivery_firstname  VARCHAR2(60),
  delivery_lastname   VARCHAR2(60)
);

CREATE TABLE obpr (  -- shared
  xx      VARCHAR2(16) NOT NULL PRIMARY KEY,
  xh      VARCHAR2(16),
  xn      NUMBER(10),
  sklad   VARCHAR2(10),
  kod     VARCHAR2(20),
  mnzost  NUMBER(15,4),
  mnrez   NUMBER(15,4),
  blok    VARCHAR2(1),
  popis   VARCHAR2(250)
);

CREATE TABLE obps (
  xx          VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc          NUMBER(10),
  xio         VARCHAR2(30),
  xid         DATE,
  xh          VARCHAR2(16),
  obphxx      VARCHAR2(16),
  xn          NUMBER(10),
  kod         VARCHAR2(20),
  mn          NUMBER(15,4),
  popis       VARCHAR2(250),
  miesto      VARCHAR2(20),
  sarza       VARCHAR2(30),
  d_vyroba    DATE,
  d_spotreba  DATE,
  f_dl        VARCHAR2(16)
);

CREATE TABLE obvh (
  xx       VARCHAR2(16) NOT NULL PRIMARY KEY,
  datum    DATE,
  druhdok  VARCHAR2(10),
  cdok     NUMBER(10),
  stav     VARCHAR2(1),
  vyba     VARCHAR2(1),
  firma    VARCHAR2(20),
  pobocka  VARCHAR2(20),
  popis    VARCHAR2(250)
);

CREATE TABLE obvr (
  xx      VARCHAR2(16) NOT NULL PRIMARY KEY,
  xh      VARCHAR2(16),
  xn      NUMBER(10),
  sklad   VARCHAR2(10),
  kod     VARCHAR2(20),
  mnzost  NUMBER(15,4),
  str     VARCHAR2(10),
  zak     VARCHAR2(20),
  kp      VARCHAR2(10),
  popis   VARCHAR2(250)
);

CREATE TABLE extdokh (  -- shared
  xx        VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc        NUMBER(10),
  xio       VARCHAR2(30),
  xid       DATE,
  datum     DATE,
  druhdok   VARCHAR2(10),
  cislo     VARCHAR2(30),
  extcis    VARCHAR2(30),
  typ       VARCHAR2(1),
  stav      VARCHAR2(1),
  sklad     VARCHAR2(10),
  poznamka  VARCHAR2(250),
  pda       VARCHAR2(20),
  firma     VARCHAR2(20),
  pobocka   VARCHAR2(20)
);

CREATE TABLE extdokr (  -- shared
  xx          VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc          NUMBER(10),
  xio         VARCHAR2(30),
  xid         DATE,
  xh          VARCHAR2(16),
  xn          NUMBER(10),
  kod         VARCHAR2(20),
  mn          NUMBER(15,4),
  str         VARCHAR2(10),
  zak         VARCHAR2(20),
  kp          VARCHAR2(10),
  poznamka    VARCHAR2(250),
  obvxx       VARCHAR2(16),
  miesto      VARCHAR2(20),
  sarza       VARCHAR2(30),
  d_vyroba    DATE,
  d_spotreba  DATE
);

CREATE TABLE skladh (  -- shared
  xx         VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc         NUMBER(10),
  xio        VARCHAR2(30),
  xid        DATE,
  xuo        VARCHAR2(30),
  xud        DATE,
  datum      DATE,
  druhdok    VARCHAR2(10),
  cdok       NUMBER(10),
  kategoria  VARCHAR2(1),
  rsstav     VARCHAR2(1),
  firma      VARCHAR2(20),
  pobocka    VARCHAR2(20),
  popis      VARCHAR2(60)
);

CREATE TABLE skladr (  -- shared
  xx         VARCHAR2(16) NOT NULL PRIMARY KEY,
  xh         VARCHAR2(16),
  xn         NUMBER(10),
  xio        VARCHAR2(30),
  datum      DATE,
  druhdok    VARCHAR2(10),
  cdok       NUMBER(10),
  sklad      VARCHAR2(10),
  kod        VARCHAR2(20),
  kategoria  VARCHAR2(1),
  mnp        NUMBER(15,4),
  mnv        NUMBER(15,4),
  nadcena    NUMBER(15,4),
  info_flag  VARCHAR2(1),
  popis      VARCHAR2(250),
  znazov     VARCHAR2(100)
);

CREATE TABLE skladz (  -- shared
  xx          VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc          NUMBER(10),
  xio         VARCHAR2(30),
  xh          VARCHAR2(16),
  skladhxx    VARCHAR2(16),
  xn          NUMBER(10),
  datum       DATE,
  sklad       VARCHAR2(10),
  kod         VARCHAR2(20),
  mnp         NUMBER(15,4),
  mnv         NUMBER(15,4),
  miesto      VARCHAR2(20),
  miesto2     VARCHAR2(20),
  sarza       VARCHAR2(30),
  d_vyroba    DATE,
  d_spotreba  DATE,
  sscc        VARCHAR2(30),
  poznamka    VARCHAR2(250)
);

CREATE TABLE sktrackh (
  xx        VARCHAR2(16) NOT NULL PRIMARY KEY,
  xh        VARCHAR2(16),
  status    VARCHAR2(1),
  datum     DATE,
  poznamka  VARCHAR2(250)
);

CREATE TABLE sktrackr (
  xx        VARCHAR2(16) NOT NULL PRIMARY KEY,
  xc        NUMBER(10),
  xio       VARCHAR2(30),
  xid       DATE,
  xh        VARCHAR2(16),
  xn        NUMBER(10),
  kod       VARCHAR2(20),
  gtin      VARCHAR2(20),
  uitype    VARCHAR2(1),
  uicode    VARCHAR2(100),
  sscc      VARCHAR2(30),
  mn        NUMBER(15,4),
  poznamka  VARCHAR2(250),
  error     VARCHAR2(250)
);

CREATE TABLE vyr_cisla (
  xx            VARCHAR2(16) NOT NULL PRIMARY KEY,
  xio           VARCHAR2(30),
  xuo           VARCHAR2(30),
  kod           VARCHAR2(20),
  vyr_cislo     VARCHAR2(60),
  p_xx          VARCHAR2(16),
  p_doklad      VARCHAR2(60),
  p_zaruka_dat  DATE,
  p_poznamka    VARCHAR2(250),
  v_xx          VARCHAR2(16),
  v_doklad      VARCHAR2(60),
  v_zaruka_dat  DATE,
  v_poznamka    VARCHAR2(250)
);

-- users of Tangram (PrintFav reads the name and contacts of the document's author)
CREATE SCHEMA TNGSYS;
CREATE TABLE TNGSYS.tnglogins (
  loginname  VARCHAR2(30) NOT NULL PRIMARY KEY,
  fullname   VARCHAR2(100),
  phone      VARCHAR2(60),
  email      VARCHAR2(100)
);

-- TNG.FIRMAXX(firma, pobocka): FIRMY.xx of the firm (pobocka NULL) or of its branch, NULL when there is none
CREATE SCHEMA TNG;
CREATE ALIAS TNG.FIRMAXX AS $$
String firmaXx(java.sql.Connection c, String firma, String pobocka) throws java.sql.SQLException {
    java.sql.PreparedStatement st = c.prepareStatement(pobocka == null
        ? "SELECT xx FROM EKO.firmy WHERE firma=? AND pobocka IS NULL"
        : "SELECT xx FROM EKO.firmy WHERE firma=? AND pobocka=?");
    st.setString(1, firma);
    if (pobocka != null) st.setString(2, pobocka);
    java.sql.ResultSet rs = st.executeQuery();
    String xx = rs.next() ? rs.getString(1) : null;
    st.close();
    return xx;
}
$$;
