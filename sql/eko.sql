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
-- 'LOCALE' ('C' = CZ and CZK, else EUR), 'CFG_EKO' ("KEY{value} KEY{value}": FAV_VYSTZP, FAV_UCTZP, FAV_FAKTURA_PIC, FAV_PRINTFAKTC, FAV_KODFIRMY)
CREATE TABLE tn_cfg (  -- shared
  kluc VARCHAR2(60) NOT NULL PRIMARY KEY,
  hodnota VARCHAR2(4000)
);

CREATE TABLE tn_msg (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  code VARCHAR2(60),
  datain VARCHAR2(4000)
);

CREATE TABLE c_sklady (  -- shared
  xx VARCHAR2(10) NOT NULL PRIMARY KEY,
  nazov VARCHAR2(60),
  neaktivna VARCHAR2(1),
  f_rs VARCHAR2(10),
  p_druhfan VARCHAR2(10),
  p_druhfad VARCHAR2(10),
  p_druhdln VARCHAR2(10),
  str VARCHAR2(10)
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
  xx VARCHAR2(10) NOT NULL PRIMARY KEY,
  kategoria VARCHAR2(1),
  typdph0 VARCHAR2(10),
  typdph1 VARCHAR2(10),
  typdph2 VARCHAR2(10),
  typdph3 VARCHAR2(10),
  typdph0s VARCHAR2(10),
  typdph1s VARCHAR2(10),
  typdph2s VARCHAR2(10),
  typdph3s VARCHAR2(10),
  typdpht VARCHAR2(10),
  typdphts VARCHAR2(10),
  typdphp VARCHAR2(10),
  typdphps VARCHAR2(10),
  typdphv VARCHAR2(10),
  typdphvs VARCHAR2(10)
);

CREATE TABLE c_obp (
  xx      VARCHAR2(10) NOT NULL PRIMARY KEY,
  rezerv  VARCHAR2(1)
);

CREATE TABLE tovary (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xuo VARCHAR2(30),
  xud DATE,
  nazov VARCHAR2(200),
  nazovplu VARCHAR2(250),
  mj VARCHAR2(10),
  mjbal VARCHAR2(10),
  balenie NUMBER(15,4),
  mjpal VARCHAR2(10),
  paleta NUMBER(15,4),
  lokacia VARCHAR2(30),
  neaktivna VARCHAR2(1),
  flg_rs VARCHAR2(10),
  jhm NUMBER(17,6),
  jobj NUMBER(15,6),
  part_no VARCHAR2(60),
  kategoria VARCHAR2(1),
  vyrcislo VARCHAR2(1),
  pozn VARCHAR2(2000),
  fo_alergeny VARCHAR2(250),
  vyrobca VARCHAR2(20),
  jmj VARCHAR2(10),
  sadzba_dph NUMBER(5,2),
  jkoef NUMBER(15,6),
  druh VARCHAR2(10),
  klasifikacia VARCHAR2(30),
  certifikat VARCHAR2(60),
  colsadz VARCHAR2(30),
  recpopl NUMBER(15,5),
  alkohol NUMBER(5,2),
  mj2koef NUMBER(15,6),
  mj2 VARCHAR2(10),
  spotrdan VARCHAR2(10),
  zaruka NUMBER(5),
  zardni NUMBER(5),
  xio VARCHAR2(30),
  xid DATE,
  fo_menu VARCHAR2(1)
);

CREATE TABLE tovbarcode (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  kod VARCHAR2(30),
  barcode VARCHAR2(60),
  balenie VARCHAR2(1),
  hlavny VARCHAR2(1),
  poznamka VARCHAR2(250)
);

CREATE TABLE tovceny (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  kod VARCHAR2(30),
  censkup VARCHAR2(10),
  typceny VARCHAR2(1),
  cm_bdph NUMBER(18,5),
  cm_sdph NUMBER(18,5),
  zl_t NUMBER(9,4),
  sadzba_dph NUMBER(5,2),
  datum_od DATE,
  datum_do DATE,
  adrtyp VARCHAR2(10),
  adresa VARCHAR2(20),
  firma VARCHAR2(20),
  pobocka VARCHAR2(20),
  akcia VARCHAR2(10)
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
  xx VARCHAR2(41) NOT NULL PRIMARY KEY,
  firma VARCHAR2(20),
  pobocka VARCHAR2(20),
  nazov1 VARCHAR2(100),
  nazov2 VARCHAR2(100),
  delivery_company VARCHAR2(100),
  delivery_firstname VARCHAR2(60),
  delivery_lastname VARCHAR2(60),
  minexp NUMBER(3),
  adresa VARCHAR2(2000),
  poznamka VARCHAR2(2000),
  zlavatyp VARCHAR2(1),
  f VARCHAR2(1),
  do VARCHAR2(1),
  druh_statu VARCHAR2(1),
  icdph VARCHAR2(100),
  c_kodbuctu VARCHAR2(20),
  ss VARCHAR2(10),
  dnis NUMBER(5),
  fav_pobocka VARCHAR2(1),
  ico VARCHAR2(20),
  telefon VARCHAR2(60),
  email VARCHAR2(200),
  dicdu VARCHAR2(20),
  lieh_evc VARCHAR2(30),
  penale NUMBER(8,4),
  evidcis VARCHAR2(30),
  ulica VARCHAR2(100),
  mesto VARCHAR2(60),
  psc VARCHAR2(10),
  stat VARCHAR2(3),
  delivery_addr1 VARCHAR2(100),
  delivery_addr2 VARCHAR2(100),
  delivery_post VARCHAR2(10),
  delivery_city VARCHAR2(60),
  delivery_country VARCHAR2(3),
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  xuo VARCHAR2(30),
  xud DATE
);

CREATE TABLE obph (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xuo VARCHAR2(30),
  xud DATE,
  datum DATE,
  druhdok VARCHAR2(10),
  cdok NUMBER(10),
  rsstav VARCHAR2(2),
  vyba VARCHAR2(1),
  firma VARCHAR2(20),
  pobocka VARCHAR2(20),
  popis VARCHAR2(250),
  delivery_company VARCHAR2(100),
  delivery_firstname VARCHAR2(60),
  delivery_lastname VARCHAR2(60),
  d_termin DATE,
  text VARCHAR2(2000),
  xio VARCHAR2(30),
  xid DATE
);

CREATE TABLE obpr (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xh VARCHAR2(30),
  xn NUMBER(10),
  sklad VARCHAR2(10),
  kod VARCHAR2(30),
  mnzost NUMBER(15,4),
  mnrez NUMBER(15,4),
  blok VARCHAR2(1),
  popis VARCHAR2(250),
  mn NUMBER(15,4),
  zavazna VARCHAR2(1),
  sadzba_dph NUMBER(5,2),
  zlava NUMBER(8,4),
  cm_jedn NUMBER(18,5),
  cm_bdph NUMBER(18,5),
  cm_suma NUMBER(15,2),
  cd_jedn NUMBER(18,5),
  cd_cena NUMBER(18,5),
  cd_suma NUMBER(15,2),
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE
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
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  datum DATE,
  druhdok VARCHAR2(10),
  cislo VARCHAR2(30),
  extcis VARCHAR2(30),
  typ VARCHAR2(1),
  stav VARCHAR2(1),
  sklad VARCHAR2(10),
  poznamka VARCHAR2(250),
  pda VARCHAR2(20),
  firma VARCHAR2(20),
  pobocka VARCHAR2(20)
);

CREATE TABLE extdokr (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  xh VARCHAR2(30),
  xn NUMBER(10),
  kod VARCHAR2(30),
  mn NUMBER(15,4),
  str VARCHAR2(10),
  zak VARCHAR2(20),
  kp VARCHAR2(10),
  poznamka VARCHAR2(250),
  obvxx VARCHAR2(16),
  miesto VARCHAR2(20),
  sarza VARCHAR2(30),
  d_vyroba DATE,
  d_spotreba DATE
);

CREATE TABLE skladh (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xid DATE,
  xuo VARCHAR2(30),
  xud DATE,
  datum DATE,
  druhdok VARCHAR2(10),
  cdok NUMBER(10),
  kategoria VARCHAR2(1),
  rsstav VARCHAR2(2),
  firma VARCHAR2(20),
  pobocka VARCHAR2(20),
  popis VARCHAR2(60),
  xp VARCHAR2(20),
  dodlist VARCHAR2(20),
  zl_f NUMBER(8,4),
  ddtyp VARCHAR2(1),
  ddxx VARCHAR2(30),
  objcis VARCHAR2(30),
  trasa VARCHAR2(10),
  obchzast VARCHAR2(20),
  miesto VARCHAR2(30),
  vs_uhrady VARCHAR2(10)
);

CREATE TABLE skladr (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xh VARCHAR2(30),
  xn NUMBER(10),
  xio VARCHAR2(30),
  datum DATE,
  druhdok VARCHAR2(10),
  cdok NUMBER(10),
  sklad VARCHAR2(10),
  kod VARCHAR2(30),
  kategoria VARCHAR2(1),
  mnp NUMBER(15,4),
  mnv NUMBER(15,4),
  nadcena NUMBER(18,5),
  info_flag VARCHAR2(1),
  popis VARCHAR2(250),
  znazov VARCHAR2(200),
  blok NUMBER(6),
  mnvs NUMBER(15,4),
  mena VARCHAR2(3),
  kurz NUMBER(15,6),
  uc_cenn NUMBER(18,5),
  uc_bdph NUMBER(18,5),
  uc_suma NUMBER(15,2),
  censkup VARCHAR2(10),
  cm_cenn NUMBER(18,5),
  cm_jedn NUMBER(18,5),
  cm_bdph NUMBER(18,5),
  cm_suma NUMBER(15,2),
  cd_cenn NUMBER(18,5),
  cd_jedn NUMBER(18,5),
  cd_cena NUMBER(18,5),
  cd_suma NUMBER(15,2),
  zl_typ VARCHAR2(1),
  zl_t NUMBER(8,4),
  zlava NUMBER(15,2),
  sadzba_dph NUMBER(5,2),
  flg_dph VARCHAR2(1),
  akcia VARCHAR2(10),
  str VARCHAR2(10),
  zak VARCHAR2(10),
  kp VARCHAR2(10),
  obpxx VARCHAR2(30),
  xc NUMBER(10),
  xid DATE,
  xuo VARCHAR2(30),
  xud DATE
);

CREATE TABLE skladz (  -- shared
  xx VARCHAR2(30) NOT NULL PRIMARY KEY,
  xc NUMBER(10),
  xio VARCHAR2(30),
  xh VARCHAR2(30),
  skladhxx VARCHAR2(30),
  xn NUMBER(10),
  datum DATE,
  sklad VARCHAR2(10),
  kod VARCHAR2(30),
  mnp NUMBER(15,4),
  mnv NUMBER(15,4),
  miesto VARCHAR2(30),
  miesto2 VARCHAR2(30),
  sarza VARCHAR2(30),
  d_vyroba DATE,
  d_spotreba DATE,
  sscc VARCHAR2(30),
  poznamka VARCHAR2(250)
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
CREATE TABLE TNGSYS.tnglogins (  -- shared
  loginname VARCHAR2(30) NOT NULL PRIMARY KEY,
  fullname VARCHAR2(100),
  phone VARCHAR2(60),
  email VARCHAR2(200)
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
-- ===== EOS: generic data, master data, documents, POS, price checker, invoices, PPG storno, invoice printing =====
-- Keys of the client are kept (pckasa*, tovary, ecr_zak, imainv), FIRMY.xx is firma or firma.pobocka,
-- all other xx come from SqlConnection.getNewXx (16 characters). Tables that take XML values as columns
-- (firmy, ecr_zak, tovary, tovbarcode, obph/obpr, extdokh/r, ucth/r, pckasa*) take any further column the clients send.
-- central address of the program's user (xx '0') and its workplaces (xp)
CREATE TABLE adresa (xx VARCHAR2(20) PRIMARY KEY, icdph VARCHAR2(100), f_dph68 VARCHAR2(1), ico VARCHAR2(20), dicdu VARCHAR2(20), register VARCHAR2(200),
  lieh_evc VARCHAR2(30), nazov1 VARCHAR2(100), nazov2 VARCHAR2(100), ulica VARCHAR2(100), mesto VARCHAR2(60), psc VARCHAR2(10), stat VARCHAR2(3),
  telefon VARCHAR2(60), email VARCHAR2(200));
CREATE TABLE c_staty (xx VARCHAR2(3) PRIMARY KEY, nazov VARCHAR2(60), name VARCHAR2(60), isoa3 VARCHAR2(3));

CREATE TABLE firkontakt (xx VARCHAR2(30) PRIMARY KEY, firma VARCHAR2(20), pobocka VARCHAR2(20), email VARCHAR2(200), active VARCHAR2(1), f_sendfav VARCHAR2(1));
CREATE TABLE ecr_zak (xx VARCHAR2(30) PRIMARY KEY, nazov VARCHAR2(100), firma VARCHAR2(20), zlava NUMBER(8,4),
  xc NUMBER(10), xio VARCHAR2(30), xid DATE, xuo VARCHAR2(30), xud DATE);

-- typceny A basic, B action, C group of sale points (adrtyp), D sale point (adresa), E firm, F firm and branch
CREATE TABLE c_skcenskup (xx VARCHAR2(10) PRIMARY KEY, mena VARCHAR2(3));
CREATE TABLE c_skakcie (xx VARCHAR2(10) PRIMARY KEY, nazov VARCHAR2(100));
CREATE TABLE c_spotrdan (xx VARCHAR2(10) PRIMARY KEY, typ VARCHAR2(1), sadzba NUMBER(15,5));

CREATE TABLE ucth (xx VARCHAR2(30) PRIMARY KEY, datum DATE, druhdok VARCHAR2(10), cdok NUMBER(10), kategoria VARCHAR2(1), popis VARCHAR2(250), uo VARCHAR2(6),
  xc NUMBER(10), xio VARCHAR2(30), xid DATE);
CREATE TABLE uctr (xx VARCHAR2(30) PRIMARY KEY, xh VARCHAR2(30) NOT NULL, xn NUMBER(6), md VARCHAR2(1), suma NUMBER(15,2), ucet VARCHAR2(20), datum DATE,
  xc NUMBER(10), xio VARCHAR2(30), xid DATE);
CREATE TABLE imainv (xx VARCHAR2(30) PRIMARY KEY, xh VARCHAR2(30), stav VARCHAR2(1), spracovane VARCHAR2(1), str VARCHAR2(10), miesto VARCHAR2(30),
  zam VARCHAR2(20), poznamka VARCHAR2(250), xc NUMBER(10), xio VARCHAR2(30), xid DATE);

-- POS receipts: the unique xx makes a repeated receipt, log or terminal record answer the existing one
CREATE TABLE pckasadokh (xx VARCHAR2(30) PRIMARY KEY, xp VARCHAR2(20), kasa VARCHAR2(20), sklad VARCHAR2(10), typdokladu VARCHAR2(1), datum DATE, cas DATE,
  cdok NUMBER(10), suma NUMBER(15,2), dodlist NUMBER(10), faktpovodna VARCHAR2(30), firma VARCHAR2(20), pobocka VARCHAR2(20), zl_f NUMBER(8,4),
  zmazany VARCHAR2(1), flgodpis VARCHAR2(30), poznamka VARCHAR2(250), faktura VARCHAR2(60), xc NUMBER(10));
CREATE TABLE pckasadokr (xx VARCHAR2(30) PRIMARY KEY, xh VARCHAR2(30) NOT NULL, xn NUMBER(6), kod VARCHAR2(30), mn NUMBER(15,4), cena NUMBER(18,5),
  suma NUMBER(15,2), zmazany VARCHAR2(1), vyr_cislo VARCHAR2(60), bloktyp VARCHAR2(1), censkup VARCHAR2(10), cm_cenn NUMBER(18,5), cm_jedn NUMBER(18,5),
  cm_bdph NUMBER(18,5), cm_suma NUMBER(15,2), cennik NUMBER(18,5), cena_t NUMBER(18,5), zl_typ VARCHAR2(1), zl_t NUMBER(8,4), zlava NUMBER(15,2),
  sadzba_dph NUMBER(5,2), flg_dph VARCHAR2(1), akcia VARCHAR2(10), str VARCHAR2(10), zak VARCHAR2(10), kp VARCHAR2(10), obpxx VARCHAR2(30),
  znazov VARCHAR2(200), poznamka VARCHAR2(250), xc NUMBER(10));
CREATE TABLE pckasadokd (xx VARCHAR2(30) PRIMARY KEY, xh VARCHAR2(30) NOT NULL, xn NUMBER(6), dph NUMBER(15,2), bdph NUMBER(15,2), sdph NUMBER(15,2),
  sadzba_dph NUMBER(5,2), xc NUMBER(10));
CREATE TABLE pckasadokp (xx VARCHAR2(30) PRIMARY KEY, xh VARCHAR2(30) NOT NULL, xn NUMBER(6), suma NUMBER(15,2), platbadruh VARCHAR2(10), xc NUMBER(10));
CREATE TABLE pckasalog (xx VARCHAR2(30) PRIMARY KEY, typ VARCHAR2(10), kod VARCHAR2(30), kasa VARCHAR2(20), cas DATE, operacia VARCHAR2(250), prijate DATE);
CREATE TABLE pckasaterminal (xx VARCHAR2(30) PRIMARY KEY, dokument VARCHAR2(2000), kasa VARCHAR2(20), cas DATE, operacia VARCHAR2(250));
-- returnable packaging sold ({RETS}/{RETP} rows with their barcode in vyr_cislo)
CREATE TABLE pckasaobaly (pckasaxx VARCHAR2(30) NOT NULL, datum DATE, barcode VARCHAR2(60) NOT NULL);

-- stores: kinds of the delivery note (p_druhdln) and of the invoices (p_druhfan positive, p_druhfad negative) of the non-fiscal sale
-- kinds of stock documents: VAT types by rate (typdph0..3, storno ...s) and by flg_dph B/C/D (t, p, v)
CREATE TABLE c_typdph (xx VARCHAR2(10) PRIMARY KEY, sadzba NUMBER(5,2), kvoddiel VARCHAR2(10));
CREATE TABLE kurzlist (kod VARCHAR2(3) NOT NULL, datum DATE NOT NULL, kurz NUMBER(15,6));

-- invoices: kinds (c_dfv: number prefix vprefix 1 yy, 2 yyMM, 3 yyyy, 4 yyyyMM, then vcode and vdigits digits), texts, bank accounts
CREATE TABLE c_dfv (xx VARCHAR2(10) PRIMARY KEY, vprefix VARCHAR2(1), vcode VARCHAR2(10), vdigits NUMBER(2), flg_round VARCHAR2(1), uctkod VARCHAR2(10),
  c_kodbuctu VARCHAR2(20), str VARCHAR2(10), zak VARCHAR2(10), kp VARCHAR2(10), ks VARCHAR2(10), dni_spl NUMBER(5), footer VARCHAR2(10),
  text VARCHAR2(10), flg_fpdv VARCHAR2(1), nadpis VARCHAR2(100));
CREATE TABLE c_text (xx VARCHAR2(10) PRIMARY KEY, text VARCHAR2(4000));
CREATE TABLE c_fin (xx VARCHAR2(20) PRIMARY KEY, bankprefix VARCHAR2(10), bankucet VARCHAR2(20), bankkod VARCHAR2(10), bankpob VARCHAR2(100),
  bankswift VARCHAR2(11), bankiban VARCHAR2(34));
CREATE TABLE fav (xx VARCHAR2(30) PRIMARY KEY, xp VARCHAR2(20), df VARCHAR2(10) NOT NULL, faktc VARCHAR2(20) NOT NULL, uctkod VARCHAR2(10),
  uctflg VARCHAR2(1), uo VARCHAR2(6), firma VARCHAR2(20), pobocka VARCHAR2(20), firmanazov VARCHAR2(250), icdph VARCHAR2(20), uicdph VARCHAR2(20),
  trasa VARCHAR2(10), skonto NUMBER(8,4), vs VARCHAR2(10), ks VARCHAR2(10), ss VARCHAR2(10), popis VARCHAR2(250), sp_uhrady VARCHAR2(1),
  c_kodbuctu VARCHAR2(20), d_splatn DATE, d_vystav DATE, d_zdanpl DATE, d_zauct DATE, d_kurzdph DATE, d_uhrad DATE, kvdatum DATE, str VARCHAR2(10),
  zak VARCHAR2(10), kp VARCHAR2(10), objcis VARCHAR2(30), incoterm VARCHAR2(10), ittext VARCHAR2(100), text VARCHAR2(2000), footer VARCHAR2(10),
  prilohy VARCHAR2(250), sumbd NUMBER(15,2), sumdan NUMBER(15,2), sumzal NUMBER(15,2), sumzao NUMBER(15,2), sumuhr NUMBER(15,2), c VARCHAR2(3),
  kurz NUMBER(15,6), kurzdph NUMBER(15,6), scmbd NUMBER(15,2), scmdan NUMBER(15,2), scmzal NUMBER(15,2), scmzao NUMBER(15,2), scmuhr NUMBER(15,2),
  vznikflg VARCHAR2(1), flg_round VARCHAR2(1), schvalena VARCHAR2(1), obchzast VARCHAR2(20), povodna VARCHAR2(60), edistav VARCHAR2(1),
  edipozn VARCHAR2(250), moss VARCHAR2(1), f_dph68 VARCHAR2(1), xio VARCHAR2(30));
-- rows of an invoice: typ X its delivery notes (skladhxx), typ D its VAT lines
CREATE TABLE favrozuct (xh VARCHAR2(30) NOT NULL, xn NUMBER(6) NOT NULL, typ VARCHAR2(1) NOT NULL, skladhxx VARCHAR2(30), dphtyp VARCHAR2(10),
  sadzba_dph NUMBER(5,2), flg_dph VARCHAR2(1), scmbd NUMBER(15,2), sumbd NUMBER(15,2), sumbduct NUMBER(15,2), scmdan NUMBER(15,2),
  sumdan NUMBER(15,2), kvoddiel VARCHAR2(10), kvtd VARCHAR2(10), popis VARCHAR2(60));

-- ===== Food and vending: canteens, menus, orders, accounts, survey, vending machines (FoodCore, OrderCreator, VendingCore) =====
-- The FOOD schema is the EOS one unless config.xml names another (schema_food). Minutes after midnight: NUMBER(4,0).
CREATE SEQUENCE fo_obj_seq START WITH 1;
CREATE SEQUENCE fo_trans_seq START WITH 1;

CREATE TABLE tn_prm (
  xx      VARCHAR2(60),
  valstr  VARCHAR2(255)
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
