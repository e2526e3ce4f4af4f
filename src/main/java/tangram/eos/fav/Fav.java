/*
 * Builds an invoice header and its VAT breakdown from one or more delivery notes and writes them
 * to the database. createFromDls runs createHead, createDphs and recalcSums in that order: the
 * header step fixes the currency, rates, dates and note list that the VAT query and the sums
 * depend on. The notes must share one customer and one currency and must not already be invoiced.
 * Header fields that differ between notes collapse to the shared "*" marker. insertAndCommit then
 * assigns the key and number, writes the head row, one row per note and one row per VAT group, and
 * commits once at the end.
 */
package tangram.eos.fav;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tangram.eos.EosUtils;
import tangram.services.SqlConnection;
import tangram.services.Utils;

public class Fav {
  public String xx;
  public String xp;

  public String df;
  public String faktc;
  public String uctkod;
  public String uctflg;
  public String uo;

  public String firma;
  public String pobocka;
  public String firmanazov;
  public String icdph;
  public String uicdph;
  public String trasa;

  public BigDecimal skonto;
  public String vs;
  public String ks;
  public String ss;
  public String popis;
  public String sp_uhrady;
  public String c_kodbuctu;

  public Date d_splatn;
  public Date d_vystav;
  public Date d_zdanpl;
  public Date d_zauct;
  public Date d_kurzdph;
  public Date d_uhrad;
  public Date kvdatum;

  public String str;
  public String zak;
  public String kp;
  public String objcis;
  public String incoterm;
  public String ittext;
  public String text;
  public String footer;
  public String prilohy;

  public BigDecimal sumbd;
  public BigDecimal sumdan;
  public BigDecimal sumzal;
  public BigDecimal sumzao;
  public BigDecimal sumuhr;

  // Pole kurzov.
  public String c;
  public BigDecimal kurz;
  public BigDecimal kurzdph;

  public BigDecimal scmbd;
  public BigDecimal scmdan;
  public BigDecimal scmzal;
  public BigDecimal scmzao;
  public BigDecimal scmuhr;

  // Systemove polozky.
  public String vznikflg;
  public String flg_round;
  public String schvalena;
  public String obchzast;
  public String povodna;

  public String edistav;
  public String edipozn;
  // Polozky z globalneho pouzivatela programa.
  public String moss;
  public String f_dph68;

  /**
   * Keys of the merged delivery notes in input order; createDphs filters on them, insertDls links
   * each one, and normalize uses emptiness to set vznikflg.
   */
  public List<String> dlxxs = new ArrayList<String>();
  /**
   * One entry per (VAT type, flag, rate) group with a non-zero sum; recalcSums totals them and
   * insertDphs writes them after the note rows.
   */
  public List<Dph> dphs = new ArrayList<Dph>();

  /**
   * Invoice type record chosen by the sign of the total; it supplies defaults for the head and
   * generates the invoice number at insert time.
   */
  private DataDfv dataDfv;
  private Cfg cfg;
  public String faktura; // Naplni se pri zapisu.

  private static final String MULTI_ASTERIX = "*";
  private static final String POBOCKA_CENTRALA = "CENTRALA";

  /**
   * Call order matters: createDphs reads dlxxs, kurz and kurzdph set by createHead, and recalcSums
   * reads dphs and flg_round. setXp is separate and must run before insertAndCommit if xp, uicdph
   * and f_dph68 are to be stored.
   */
  public static Fav createFromDls(SqlConnection connection, Cfg cfg, String... dlxxs) throws Exception {
    Fav fav = new Fav();
    fav.cfg = cfg;
    fav.createHead(connection, dlxxs);
    fav.createDphs(connection);
    fav.recalcSums(); // scmbd,scmdan,scmuhr, sumdan,sumzao,sumbd,sumuhr
    return fav;
  }

  /**
   * The loop validates each note and folds it into the header, so any bad note aborts the whole
   * invoice before anything is written.
   */
  private void createHead(SqlConnection connection, String[] dls) throws Exception {
    BigDecimal total = BigDecimal.ZERO;
    // Pomocne pri zliti viacerych dodacich listov.
    String multiStr = null;
    String multiZak = null;
    String multiKp = null;

    // Nacitat udaje zo skladhl.
    String sql = "SELECT H.datum,H.firma,H.pobocka,H.ddtyp,H.dodlist,H.objcis,H.trasa,H.obchzast,H.popis,\n" +
        "SUM(R.cm_suma),MIN(R.mena),MAX(R.mena),MIN(R.str),MAX(R.str),MIN(R.zak),MAX(R.zak),MIN(R.kp),MAX(R.kp)\n" +
        "FROM SKLADH H\n" +
        "JOIN SKLADR R ON R.xh=H.xx\n" +
        "WHERE H.xx=?\n" +
        "GROUP BY H.datum,H.firma,H.pobocka,H.ddtyp,H.dodlist,H.objcis,H.trasa,H.obchzast,H.popis";
    PreparedStatement st = connection.prepareStatement(sql);
    try {
      for (String dlxx : dls) {
        // Nacitat udaje zo skladhl.
        st.setString(1, dlxx); // xx
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
          throw new Exception("Dodací list " + dlxx + " neexistuje");
        }
      
        Date dlDatum = rs.getDate(1);
        String dlFirma = rs.getString(2);
        String dlPobocka = rs.getString(3);
        String dlDdtyp = rs.getString(4);
        String dlDodlist = rs.getString(5);
        String dlObjcis = rs.getString(6);
        String dlTrasa = rs.getString(7);
        String dlObchzast = rs.getString(8);
        String dlPopis = rs.getString(9);
        BigDecimal dlSuma = rs.getBigDecimal(10);
        String dlMinMena = rs.getString(11);
        String dlMaxMena = rs.getString(12);
        String dlMinStr = rs.getString(13);
        String dlMaxStr = rs.getString(14);
        String dlMinZak = rs.getString(15);
        String dlMaxZak = rs.getString(16);
        String dlMinKp = rs.getString(17);
        String dlMaxKp = rs.getString(18);
      
        // Kontrola udajov.
        if (dlDatum == null) throw new Exception("Dodací list " + dlxx + " nemá dátum");
        if (dlFirma == null) throw new Exception("Dodací list " + dlxx + " nemá firmu");
        if (firma != null && !firma.equals(dlFirma)) {
          throw new Exception("Dodacie listy majú rôznych odberateľov");
        }
        // A non-null ddtyp is set by insertDls when a note is invoiced, so this stops billing the
        // same note twice.
        if (dlDdtyp != null) throw new Exception("Dodací list " + dlxx + " už má daňový doklad");
        if (dlSuma == null) throw new Exception("Dl " + dlxx + " nemá suma");
        // Rows with no currency count as home currency; MIN differing from MAX means the note
        // mixes currencies.
        dlMinMena = dlMinMena == null ? cfg.currencyHome : dlMinMena;
        dlMaxMena = dlMaxMena == null ? cfg.currencyHome : dlMaxMena;
        if (!dlMinMena.equals(dlMaxMena)) {
          throw new Exception("Dodací list " + dlxx + " má rôzne peňažné meny");
        }
        // c keeps the currency of the first note, so each later note must match it; all amounts
        // are then in that single currency.
        if (c != null && !c.equals(dlMinMena)) {
          throw new Exception("Dodací list " + dlxx + " má inú peňažnú menu (" + dlMaxMena + ") "
              + "ako predchádzajúce dodacie listy (" + c + ")");
        }
        c = dlMinMena;
        total = total.add(dlSuma); // Rozhodne o kladnom alebo zapornom smere faktury.

        // Evidencna datum podla najneskorsieho datumu.
        if (d_zdanpl == null || dlDatum.after(d_zdanpl)) d_zdanpl = dlDatum;

        dlxxs.add(dlxx);
        // A missing branch is replaced by the constant itself, so the identity check after the
        // loop can tell whether every note lacked a branch.
        if (dlPobocka == null) dlPobocka = POBOCKA_CENTRALA;
        // Od druheho dodacieho listu funkcie nastavuju na Asterix riadky, ktore sa lisia.
        firma = dlFirma;
        pobocka = resolveMulti(pobocka, dlPobocka);
        povodna = resolveMulti(povodna, dlDodlist);
        objcis = resolveMulti(objcis, dlObjcis);
        trasa = resolveMulti(trasa, dlTrasa);
        obchzast = resolveMulti(obchzast, dlObchzast);
        // Only the first non-null description is kept; later ones are ignored, not marked "*".
        popis = popis == null ? dlPopis : popis;
        // Str, zak a kp sa zbieraju z Min a Max hodnot riadkov kazdeho dodacieho listu.
        multiStr = resolveMulti(multiStr, valueMinMaxMulti(dlMinStr, dlMaxStr));
        multiZak = resolveMulti(multiZak, valueMinMaxMulti(dlMinZak, dlMaxZak));
        multiKp = resolveMulti(multiKp, valueMinMaxMulti(dlMinKp, dlMaxKp));
      }
    } finally {
      connection.closeSafe(st);
    }
    
    // Druh faktury podla kladnej nebo zapornej celkovej sumy.
    df = total.signum() > 0 ? cfg.dfPositive : cfg.dfNegative;
    if (df == null) {
      throw new Exception("Nezadaný druh pre faktúru s " +
          (total.signum() > 0 ? "kladnou" : "zápornou") + " sumou");
    }
    dataDfv = DataDfv.load(connection, df);
    if (dataDfv == null) {
      throw new Exception("Druh faktúry " + df + " neexistuje");
    }

    // Nacitat udaje o firme a odberatelovi.
    if (pobocka == POBOCKA_CENTRALA) pobocka = null; // Dodacie listy bez pobocky.
    DataFirma dataFirma = DataFirma.load(connection, firma);
    if (dataFirma == null) {
      throw new Exception("Firma " + firma + " neexistuje");
    }
    // Pre niektorych odberatelov sa fakturuje na pobocky.
    if (dataFirma.fakturyNaPobocky) {
      // Branch invoicing needs a single branch, so differing branches stop here; with one branch
      // the firm record is reloaded under the name joined by Utils.strExt.
      if (pobocka == MULTI_ASTERIX) {
        throw new Exception("Firma " + firma + " nemá povolené vystavenie faktúry " +
            "na dodacie listy z rôznych pobočiek");
      }
      if (pobocka != null) {
        String firmapobocka = Utils.strExt(firma, ".", pobocka);
        dataFirma = DataFirma.load(connection, firmapobocka);
        if (dataFirma == null) {
          throw new Exception("Firma " + firmapobocka + " neexistuje");
        }
      }
    }
    else {
      pobocka = null;
    }
  
    ss = dataFirma.ss;
    icdph = dataFirma.getIcdphDef();
    flg_round = dataDfv.flg_round;
    uctkod = dataDfv.uctkod;
    // Values fixed on the invoice type win; otherwise the merged note value is used, and "*"
    // becomes null.
    str = resolveStrZakKp(dataDfv.str, multiStr);
    zak = resolveStrZakKp(dataDfv.zak, multiZak);
    kp = resolveStrZakKp(dataDfv.kp, multiKp);
    ks = dataDfv.ks;
    text = dataDfv.textText;
    footer = dataDfv.footer;
    // The firm's account code has priority over the type's.
    c_kodbuctu = dataFirma.c_kodbuctu != null ? dataFirma.c_kodbuctu : dataDfv.c_kodbuctu;

    // Datumy.
    d_vystav = cfg.vystavAsZdanpl ? d_zdanpl : Utils.dateOnly(new Date());
    // Due date is issue date plus the firm's days, or the type's days when the firm has 0, e.g.
    // issued on the 10th with 14 days gives the 24th.
    d_splatn = Utils.dateAddDays(d_vystav,
      dataFirma.dnis != 0 ? dataFirma.dnis : dataDfv.dni_spl
    );
    d_zauct = cfg.zauctAsZdanpl ? d_zdanpl : d_vystav;
    d_kurzdph = d_zdanpl;
    kvdatum = d_zdanpl;
    d_uhrad = null;

    // Kurz.
    kurz = EosUtils.loadKurz(connection, d_zauct, c, cfg.currencyHome);
    if (kurz == null) {
      throw new Exception("Nenájdený kurz " + c + " dňa " + Utils.dateToStr(d_zauct));
    }
    // When the VAT rate date equals the posting date the already loaded rate is reused instead of
    // a second lookup.
    kurzdph = d_kurzdph.equals(d_zauct)
        ? kurz
        : EosUtils.loadKurz(connection, d_kurzdph, c, cfg.currencyHome);
    if (kurzdph == null) {
      throw new Exception("Nenájdený kurz " + c + " dňa " + Utils.dateToStr(d_kurzdph));
    }
    
    // The original document reference is kept only for non-positive totals.
    if (total.signum() > 0) povodna = null; // Pri kladnej fakture sa nevyplnuje
  }

  /** Zjednotit value so zbieranom collect.*/
  private String resolveMulti(String collect, String value) {
    // Identity check is valid because only the MULTI_ASTERIX constant itself is ever returned as
    // the marker.
    if (collect == MULTI_ASTERIX) return collect; // Uz je stirvane.

    if (collect == null) {
      return value; // Inicializacia collectu v prvom cykle.
    }

    if (value == null) {
      return collect;
    }

    return collect.equals(value) ? collect : MULTI_ASTERIX;
  }

  /**
   * Reduces a note's row MIN and MAX to one value: both null gives null, equal gives that value,
   * anything else gives "*", e.g. "10","20" gives "*".
   */
  private String valueMinMaxMulti(String min, String max) {
    if (min == null && max == null) return null;
    if (min != null && max != null && min.equals(max)) return max;
    return MULTI_ASTERIX;
  }

  /**
   * Returns the type's fixed value when set, else the merged value, with the "*" marker turned
   * into null so it is never stored.
   */
  private String resolveStrZakKp(String priority, String multi) {
    if (priority != null) return priority;
    return (multi == MULTI_ASTERIX) ? null : multi;
  }

  /**
   * Rows whose flag is null count as flag A. For flag A the VAT type is picked by comparing the
   * row rate with the rate of each type configured on the stock document kind, separately for
   * positive and negative sums; flags B, C and D pick a type only by sign. Groups summing to zero
   * are dropped.
   */
  private void createDphs(SqlConnection connection) throws Exception {
    // The filter text lists only the keys from dlxxs gathered in createHead.
    String filter = EosUtils.filterIn("H.xx", dlxxs);
    // Filter sa vklada priamo do textu statementu.
    // Agregacia podla (1) sadzby dph a (2) typu dph.
    String sql =
      "SELECT typdph,flg_dph,sadzba_dph,SUM(suma) FROM\n" +
      "(" +
      "SELECT \n" +
      "   CASE R.flg_dph\n" +
      "     WHEN " + q("A") + " THEN\n" +
      "       CASE\n" +
      "         WHEN R.suma>=0 AND R.sadzba_dph=D0.sadzba THEN C.typdph0\n" +
      "         WHEN R.suma>=0 AND R.sadzba_dph=D1.sadzba THEN C.typdph1\n" +
      "         WHEN R.suma>=0 AND R.sadzba_dph=D2.sadzba THEN C.typdph2\n" +
      "         WHEN R.suma>=0 AND R.sadzba_dph=D3.sadzba THEN C.typdph3\n" +
      "         WHEN R.suma<0 AND R.sadzba_dph=S0.sadzba THEN C.typdph0s\n" +
      "         WHEN R.suma<0 AND R.sadzba_dph=S1.sadzba THEN C.typdph1s\n" +
      "         WHEN R.suma<0 AND R.sadzba_dph=S2.sadzba THEN C.typdph2s\n" +
      "         WHEN R.suma<0 AND R.sadzba_dph=S3.sadzba THEN C.typdph3s\n" +
      "       END\n" +
      "     WHEN " + q("B") + " THEN CASE WHEN R.suma<0 THEN C.typdphts ELSE C.typdpht END\n" +
      "     WHEN " + q("C") + " THEN CASE WHEN R.suma<0 THEN C.typdphps ELSE C.typdphp END\n" +
      "     WHEN " + q("D") + " THEN CASE WHEN R.suma<0 THEN C.typdphvs ELSE C.typdphv END\n" +
      "   END AS typdph,\n" +
      "   R.flg_dph,\n" +
      "   R.sadzba_dph,\n" +
      "   R.suma\n" +
      "  FROM\n" +
      "  (SELECT NVL(R.flg_dph," + q("A") + ") AS flg_dph,R.druhdok,R.sadzba_dph,SUM(Cm_suma) AS suma\n" +
      "   FROM skladr R JOIN skladh H ON R.xh=H.xx\n" +
      "   WHERE " + filter + "\n" +
      "   GROUP BY nvl(R.Flg_dph," + q("A") + "),R.druhdok,R.sadzba_dph\n" +
      "  ) R\n" +
      "  LEFT JOIN c_skdok C ON R.Druhdok=C.Xx\n" +
      "  LEFT JOIN c_typdph D0 ON C.typdph0=D0.xx\n" +
      "  LEFT JOIN c_typdph D1 ON C.typdph1=D1.xx\n" +
      "  LEFT JOIN c_typdph D2 ON C.typdph2=D2.xx\n" +
      "  LEFT JOIN c_typdph D3 ON C.typdph3=D3.xx\n" +
      "  LEFT JOIN c_typdph S0 ON C.typdph0s=S0.xx\n" +
      "  LEFT JOIN c_typdph S1 ON C.typdph1s=S1.xx\n" +
      "  LEFT JOIN c_typdph S2 ON C.typdph2s=S2.xx\n" +
      "  LEFT JOIN c_typdph S3 ON C.typdph3s=S3.xx\n" +
      ") \n" +
      "GROUP BY typdph,flg_dph,sadzba_dph\n" +
      "HAVING SUM(suma)<>0\n" +
      "ORDER BY typdph,flg_dph,sadzba_dph";

    PreparedStatement st = connection.prepareStatement(sql);
    ResultSet rs = st.executeQuery();
    while (rs.next()) {
      Dph dph = new Dph();
      dph.dphtyp = rs.getString(1);
      dph.flg_dph = rs.getString(2);
      dph.sadzba_dph = rs.getBigDecimal(3);
      dph.scmbd = rs.getBigDecimal(4);
      // A row whose rate matched no configured type keeps a null type and gets an explanatory text
      // instead of failing, so it is still written.
      if (dph.dphtyp == null) {
        dph.popis = "Druh skl. dokladu nemá zadaný typ DPH pre sadzbu " + dph.flg_dph + dph.sadzba_dph + "%";
      }
      // recalc receives the rates loaded in createHead, so this must run after the header is
      // built.
      dph.recalc(cfg.currencyHome, kurz, kurzdph);
      dphs.add(dph);
    }
    connection.closeSafe(st);
    // Reached when every group summed to zero or no rows matched.
    if (dphs.isEmpty()) throw new Exception("Ani jeden platný riadok dodacích listov");

    // Dolozit kvoddiel z c_typdph.
    st = connection.prepareStatement("SELECT kvoddiel FROM c_typdph WHERE xx=?");
    // Rows without a type are skipped; a type missing from c_typdph leaves kvoddiel null and sets
    // a text instead of throwing.
    for (Dph dph: dphs) {
      if (dph.dphtyp == null) continue;
      st.setString(1, dph.dphtyp); // xx
      rs = st.executeQuery();
      if (rs.next()) dph.kvoddiel = rs.getString(1);
      else dph.popis = "Typ DPH " + dph.dphtyp + " neexistuje";
    }
    connection.closeSafe(st);
  }

  /**
   * Wraps a flag in single quotes for direct use in the SQL text.
   */
  private String q(String flgDph) {
    return "'" + flgDph + "'";
  }

  /**
   * Rebuilds all totals from dphs; the advance fields are cleared because this path has no
   * advances.
   */
  private void recalcSums() {
    scmzal = null;
    sumzal = null;
    scmbd = BigDecimal.ZERO;
    scmdan = BigDecimal.ZERO;
    sumbd = BigDecimal.ZERO;
    sumdan = BigDecimal.ZERO;
    // Sumy z dph.
    for (Dph dph: dphs) {
      scmbd = scmbd.add(dph.scmbd);
      scmdan = scmdan.add(dph.scmdan);
      sumbd = sumbd.add(dph.sumbduct);
      sumdan = sumdan.add(dph.sumdan);
    }
    // Mena dokladu. Zaokruhlena uhrada.
    BigDecimal pureScmUhr = scmbd.add(scmdan);
    // Rounding follows flg_round from the invoice type; scmzao is the rounding difference, e.g. if
    // 120.004 rounds to 120.00 it is -0.004.
    scmuhr = EosUtils.round2(pureScmUhr, flg_round);
    scmzao = scmuhr.subtract(pureScmUhr);
    // Domaca mena. Zaokruhlena uhrada.
    BigDecimal pureSumUhr = sumbd.add(sumdan);
    // The home-currency payment is converted from the rounded document-currency payment, not
    // summed from the groups, so sumzao takes up the gap between that converted amount and the sum
    // of home bases and taxes.
    sumuhr =  EosUtils.calcWithRate(scmuhr, cfg.currencyHome, kurz, 2);
    sumzao = sumuhr.subtract(pureSumUhr);
    // Zero nulls.
    scmzao = Utils.zeroToNull(scmzao);
    sumzao = Utils.zeroToNull(sumzao);
  }

  /**
   * Order matters: normalize sets uo used in the invoice name, xx must exist before any row refers
   * to it, and the commit comes only after all inserts and the optional cash-document update, so
   * an exception before it leaves nothing committed here.
   */
  public synchronized void insertAndCommit(SqlConnection connection, String pckasaxx) throws Exception {
    normalize();
    xx = connection.getNewXx();
    faktc = dataDfv.generateFaktc(connection, d_zauct);
    // The name joins period, type and number with slashes, e.g. uo "2401", type "FV", number "15"
    // gives "2401/FV/15".
    faktura = uo + "/" + df + "/" + faktc;
    // A missing variable symbol defaults to the digits of the invoice number.
    if (Utils.isEmpty(vs)) vs = EosUtils.strDigitsOnly(faktc);
    insertHead(connection);
    // Riadky dodacich listov a DPH.
    int xn = 0;
    xn = insertDls(connection, xn);
    insertDphs(connection, xn);
    // When a cash document key is given, that document is stamped with the new invoice name in the
    // same transaction.
    if (pckasaxx != null) {
      PreparedStatement st = connection.prepareStatement("UPDATE PCKASADOKH set faktura=? WHERE xx=?");
      st.setString(1, faktura);
      st.setString(2, pckasaxx);
      st.executeUpdate();
      connection.closeSafe(st);
    }
    connection.commit();
  }

  /**
   * Derives flags from current state: origin "S" when built from notes, else "F"; posted flag "A"
   * only when an accounting code is set; period from the posting date.
   */
  public void normalize() {
    vznikflg = (dlxxs.isEmpty()) ? "F" : "S";
    uo = Utils.dateToUo(d_zauct);
    uctflg = Utils.isEmpty(uctkod) ? "N" : "A";
  }

  /**
   * Reads the program user's head-office address, the row with key '0'; only the first
   * comma-separated VAT id is kept, and a missing row throws after the statement is closed.
   */
  public void setXp(SqlConnection connection, String xp) throws Exception {
    this.xp = xp;
    PreparedStatement st = connection.prepareStatement("SELECT icdph,f_dph68 FROM adresa WHERE xx='0'");
    ResultSet rs = st.executeQuery();
    boolean exists = false;
    if (rs.next()) {
      uicdph = EosUtils.getFirstItem(rs.getString(1), ',');
      f_dph68 = rs.getString(2);
      exists = true;
    }
    connection.closeSafe(st);
    if (!exists) {
      throw new Exception("Adresa centrály používateľa programu neexistuje");      
    }
  }

  /**
   * Each note gets a link row of type "X" and is marked with ddtyp "A" and the invoice key, which
   * makes createHead reject it later.
   */
  private int insertDls(SqlConnection connection, int xn) throws Exception {
    PreparedStatement stUpdateDl = connection.prepareStatement("UPDATE skladh SET ddtyp=?,ddxx=? WHERE xx=?");
    PreparedStatement stInsert = connection.prepareStatement("INSERT INTO favrozuct(xh,xn,typ,skladhxx) VALUES(?,?,?,?)");
    for (String dlxx : dlxxs) {
        xn++;
        stInsert.setString(1, xx);
        stInsert.setInt(2, xn);
        stInsert.setString(3, "X");
        stInsert.setString(4, dlxx);
        stInsert.executeUpdate();
        stUpdateDl.setString(1, "A");
        stUpdateDl.setString(2, xx);
        stUpdateDl.setString(3, dlxx);
        stUpdateDl.executeUpdate();
    }
    
    connection.closeSafe(stInsert);
    connection.closeSafe(stUpdateDl);
    return xn;
  }

  /**
   * Writes one "D" row per VAT group, continuing the numbering from the note rows; the return
   * value is the last number used.
   */
  private int insertDphs(SqlConnection connection, int xn) throws Exception {
    String sql =
      "INSERT INTO FAVROZUCT(xh,xn,typ,dphtyp,sadzba_dph,flg_dph,scmbd,sumbd,sumbduct,scmdan,sumdan,kvoddiel,kvtd,popis)\n" +
      "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    PreparedStatement st = connection.prepareStatement(sql);
    for (Dph dph : dphs) {
      xn++;
      st.setString(1, xx);
      st.setInt(2, xn);
      st.setString(3, "D");
      st.setString(4, dph.dphtyp);
      st.setBigDecimal(5, dph.sadzba_dph);
      st.setString(6, dph.flg_dph);
      st.setBigDecimal(7, dph.scmbd);
      st.setBigDecimal(8, dph.sumbd);
      st.setBigDecimal(9, dph.sumbduct);
      st.setBigDecimal(10, dph.scmdan);
      st.setBigDecimal(11, dph.sumdan);
      st.setString(12, dph.kvoddiel);
      st.setString(13, dph.kvtd);
      st.setString(14, Utils.strLeft(dph.popis, 60)); // Popis skrateny na 60 znakov.
      st.executeUpdate();
    }
    connection.closeSafe(st);
    return xn;
  }

  /**
   * The parameter indexes must follow the column list order exactly; there are 58 columns and 58
   * placeholders, and the long text is cut to 2000 characters.
   */
  private void insertHead(SqlConnection connection) throws Exception {
    String sql =
      "INSERT INTO fav(xx,xp,df,faktc,uctkod,uctflg,uo,firma,pobocka,firmanazov,icdph,uicdph," +
      "trasa,skonto,vs,ks,ss,popis,sp_uhrady,c_kodbuctu,d_splatn,d_vystav,d_zdanpl,d_zauct," +
      "d_kurzdph,d_uhrad,kvdatum,str,zak,kp,objcis,incoterm,ittext,text,footer,prilohy,sumbd," +
      "sumdan,sumzal,sumzao,sumuhr,c,kurz,kurzdph,scmbd,scmdan,scmzal,scmzao,scmuhr,vznikflg," +
      "flg_round,schvalena,obchzast,povodna,edistav,edipozn,moss,f_dph68\n" +
      ")\n" +
      "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
      "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    PreparedStatement st = connection.prepareStatement(sql);

    // Set params.
    st.setString(1, xx);
    st.setString(2, xp);
    st.setString(3, df);
    st.setString(4, faktc);
    st.setString(5, uctkod);
    st.setString(6, uctflg);
    st.setString(7, uo);
    st.setString(8, firma);
    st.setString(9, pobocka);
    st.setString(10, firmanazov);
    st.setString(11, icdph);
    st.setString(12, uicdph);
    st.setString(13, trasa);
    st.setBigDecimal(14, skonto);
    st.setString(15, vs);
    st.setString(16, ks);
    st.setString(17, ss);
    st.setString(18, popis);
    st.setString(19, sp_uhrady);
    st.setString(20, c_kodbuctu);

    st.setDate(21, Utils.getSqlDateOnly(d_splatn));
    st.setDate(22, Utils.getSqlDateOnly(d_vystav));
    st.setDate(23, Utils.getSqlDateOnly(d_zdanpl));
    st.setDate(24, Utils.getSqlDateOnly(d_zauct));
    st.setDate(25, Utils.getSqlDateOnly(d_kurzdph));
    st.setDate(26, Utils.getSqlDateOnly(d_uhrad));
    st.setDate(27, Utils.getSqlDateOnly(kvdatum));

    st.setString(28, str);
    st.setString(29, zak);
    st.setString(30, kp);
    st.setString(31, objcis);
    st.setString(32, incoterm);
    st.setString(33, ittext);
    st.setString(34, Utils.strLeft(text, 2000));
    st.setString(35, footer);
    st.setString(36, prilohy);

    st.setBigDecimal(37, sumbd);
    st.setBigDecimal(38, sumdan);
    st.setBigDecimal(39, sumzal);
    st.setBigDecimal(40, sumzao);
    st.setBigDecimal(41, sumuhr);

    st.setString(42, c);
    st.setBigDecimal(43, kurz);
    st.setBigDecimal(44, kurzdph);

    st.setBigDecimal(45, scmbd);
    st.setBigDecimal(46, scmdan);
    st.setBigDecimal(47, scmzal);
    st.setBigDecimal(48, scmzao);
    st.setBigDecimal(49, scmuhr);

    st.setString(50, vznikflg);
    st.setString(51, flg_round);
    st.setString(52, schvalena);
    st.setString(53, obchzast);
    st.setString(54, povodna);
    st.setString(55, edistav);
    st.setString(56, edipozn);
    st.setString(57, moss);
    st.setString(58, f_dph68);
    st.executeUpdate();
    connection.closeSafe(st);
  }
}
