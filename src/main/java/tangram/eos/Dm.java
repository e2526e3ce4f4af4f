package tangram.eos;

/**
 *
 * datamodul
 */
public final class Dm{
    /**
     * skhd.drsch=TNGSYS
     */
    public static final String SCHEMA_TNGSYS = "TNGSYS";
    /**
     * eur=Eur
     */
    public static final String CURRENCY_CODE_EUR = "EUR";
    /**
     * czk=Kc
     */
    public static final String CURRENCY_CODE_CZK = "CZK";
      
    /**
     * Modul fav
     */
    public static final String MODULE_FAV = "FAV"; 
      
    /**
     * Obchody s MOC (fav.sw, skhd.firma, sklpsw.firma, ucpsl.firma, orgdb.firma)
     */
    public static final String FIRMA_MALOOBCHOD = "0";  
    /**
     * Trans.druh : Kredit
     */
    public static final String FO_TRANS_DRUH_KREDIT = "K";
    /**
     * Trans.druh : Objednavka
     */
    public static final String FO_TRANS_DRUH_OBJEDNAVKA = "O";
    /**
     * Trans.druh : Pohyb v pokladnici
     */
    public static final String FO_TRANS_DRUH_PCKASA = "P";
    /**
     * trans.druh - vending
     */
    public static final String FO_TRANS_DRUH_VENDING = "V";
    /**
     * trans.druh - prenos
     */
    public static final String FO_TRANS_DRUH_PRENOS = "R";
    /**
     * Trans.origmodul : Pckasa
     */
    public static final String FO_TRANS_ORIGMODUL_PCKASA = "A";
    /**
     * Trans.origmodul : Food
     */
    public static final String FO_TRANS_ORIGMODUL_FOOD = "B";
    /**
     * Trans.origmodul : Idents manager
     */
    public static final String FO_TRANS_ORIGMODUL_MANAGER = "C";
    /**
     * Trans.origmodul : vending
     */
    public static final String FO_TRANS_ORIGMODUL_VENDING = "V";
    /**
     * ZAM.KARTATYP kredit
     */
    public static final String FO_ZAM_KARTATYP_KREDIT = "K";
    /**
     * ZAM.KARTATYP debet
     */
    public static final String FO_ZAM_KARTATYP_DEBET = "D";    
    /**
     * ZAM.KARTATYP cash
     */
    public static final String FO_ZAM_KARTATYP_CASH = "C";        
    
    
    
    /**
     * Specialne PID, ktore sa zamkne vzdy
     */
    public static final String FO_PID_LOCK = "#LOCK";    
    /**
     * Neznama karta v custclient
     */
    public static final String FO_CUSTOMER_INVALID_CARD_UNKNOWN = "CARD UNKNOWN";  
    /**
     * Neprirazena karta to custclient
     */
    public static final String FO_CUSTOMER_INVALID_CARD_UNATTACHED = "CARD UNATTACHED";  
    /**
     * Karta je zamknuta
     */
    public static final String FO_CUSTOMER_INVALID_CARD_LOCKED = "CARD LOCKED";    
    /**
     * Neznamy PID v custclient
     */
    public static final String FO_CUSTOMER_INVALID_PID_UNKNOWN = "PID UNKNOWN"; 
      
    
    
    /**
     * pckasah.dok : Doklad pre kupujuceho
     */
    public static final String PCKASA_DOK_PREDAJ = "A";
    /**
     * pckasah.dok : Neblocky
     */
    public static final String PCKASA_DOK_NEFISK = "B";     
    /**
     * pckasah.dok : Vklad
     */
    public static final String PCKASA_DOK_VKLAD = "C";
    /**
     * pckasah.dok : Vyber
     */
    public static final String PCKASA_DOK_VYBER = "D";
    /**
     * pckasah.dok : Univerzalny doklad
     */
    public static final String PCKASA_DOK_UNIKASA = "E";    
    /**
     * pckasah.dok : Faktura
     */
    public static final String PCKASA_DOK_FAKTURA = "F";
    /**
     * pckasah.dok : Kredit
     */
    public static final String PCKASA_DOK_KREDIT = "G";
    /**
     * pckasah.dok : Sklad
     */
    public static final String PCKASA_DOK_SKLAD = "H";
    /**
     * pckasah.dok : CZ fakturacia
     */
    public static final String PCKASA_DOK_CZFA = "I";
    /**
     * pckasah.dok : Food
     */
    public static final String PCKASA_DOK_FOOD = "J";
    /**
     * pckasah.dok : Mobilne transakcie
     */
    public static final String PCKASA_DOK_MOBIL = "K";
    /**
     * pckasah.dok : Vyhra
     */
    public static final String PCKASA_DOK_VYHRA = "Z";          
      
        
    /**
     * pckasah.blok, obalh
     */
    public static final String PCKASA_BLOK_OBALH = "A";
    /**
     * pckasah.blok, obalr
     */
    public static final String PCKASA_BLOK_OBALR = "B";    
    /**
     * pckasah.blok, sadah
     */
    public static final String PCKASA_BLOK_SADAH = "C";
    /**
     * pckasah.blok, sadar
     */
    public static final String PCKASA_BLOK_SADAR = "D";        
    
    
    /**
     * typ dokladu skladu, prijem
     */
    public static final String SKL_DOKLAD_PRIJEM = "A";  
    /**
     * typ dokladu skladu, vydaj
     */
    public static final String SKL_DOKLAD_VYDAJ = "B";
    /**
     * typ dokladu skladu, prevod
     */
    public static final String SKL_DOKLAD_PREVOD = "C";  
    /**
     * typ dokladu skladu, predaj
     */
    public static final String SKL_DOKLAD_PREDAJ = "D";  
    /**
     * typ dokladu skladu, zamena
     */
    public static final String SKL_DOKLAD_ZAMENA = "E"; 
    /**
     * typ dokladu skladu, inventura
     */
    public static final String SKL_DOKLAD_INVENTURA = "F";     
    /**
     * typ dokladu skladu, vyroba
     */
    public static final String SKL_DOKLAD_VYROBA = "G";          
    /**
     * typ dokladu skladu, majetok
     */
    public static final String SKL_DOKLAD_MAJETOK = "H";   
    /**
     * typ dokladu skladu, zoznam miest pre RS
     */
    public static final String SKL_DOKLAD_RS_MIESTO = "I";
    /**
     * typ dokladu skladu, zoznam stavov pre RS
     */
    public static final String SKL_DOKLAD_RS_STAV = "J";            
    /**
     * typ dokladu skladu, pociatocny stav skladu
     */
    public static final String SKL_DOKLAD_POCSTAV = "X";
    /**
     * typ dokladu skladu, pociatocny stav rs
     */
    public static final String SKL_DOKLAD_POCRS = "Y";
    
    /**
     * typ kategorie skladovych poloziek, tovar
     */
    public static final String SKL_TOVKATEG_TOVAR = "T";    
    /**
     * typ kategorie skladovych poloziek, material
     */
    public static final String SKL_TOVKATEG_MATERIAL = "M";    
    /**
     * typ kategorie skladovych poloziek, vyrobok
     */
    public static final String SKL_TOVKATEG_VYROBOK = "V";
    /**
     * typ kategorie skladovych poloziek, Obal
     */
    public static final String SKL_TOVKATEG_OBAL = "O";   
    /**
     * typ kategorie skladovych poloziek, Sluzba
     */
    public static final String SKL_TOVKATEG_SLUZBA = "S";       
    /**
     * typ kategorie skladovych poloziek, Log
     */
    public static final String SKL_TOVKATEG_LOG = "L";           
    
    /**
     * typ dokladu dodacieho listu, FAV
     */
    public static final String SKL_DDTYP_FAV = "A";  
    /**
     * typ dokladu dodacieho listu, pckasa
     */
    public static final String SKL_DDTYP_PCKASA = "B";
    /**
     * typ dokladu dodacieho listu, FaP
     */
    public static final String SKL_DDTYP_FAP = "C";  
    /**
     * typ dokladu dodacieho listu, finance
     */
    public static final String SKL_DDTYP_FIN = "D";  
    /**
     * typ dokladu dodacieho listu, kasy
     */
    public static final String SKL_DDTYP_KASY = "E";  
    /**
     * typ dokladu dodacieho listu, ine-ruzne
     */
    public static final String SKL_DDTYP_INE = "X";    
    
    /**
     * typ sl.pohybu informatyvny
     */
    public static final String SKL_POHYB_INFO = "I";
    /**
     * typ sl.pohybu sluzba
     */
    public static final String SKL_POHYB_SLUZBA = "S";
    /**
     * typ sl.pohybu pohyb nepotvrdeny
     */
    public static final String SKL_POHYB_NEPOTVRDENY = "N";
    
    
    /**
     * stav RS - 0 open
     */
    public static final String RSSTAV_OPEN = "0";
    /**
     * stav RS - 1 closed
     */
    public static final String RSSTAV_CLOSED = "1";  
    /**
     * stav RS - 2 work
     */
    public static final String RSSTAV_WORK = "2";     
    /**
     * stav RS - 3 done
     */
    public static final String RSSTAV_DONE = "3";     
    
    /**
     * fazarozuct.typ, dph
     */
    public static final String FAROZUCT_TYP_DPH = "D";    
    /**
     * fazarozuct.typ, faktura
     */
    public static final String FAROZUCT_TYP_UCT = "B";   
    /**
     * fazarozuct.typ, zaloha
     */
    public static final String FAROZUCT_TYP_ZAL = "Z";  
    /**
     * fazarozuct.typ, sklad
     */
    public static final String FAROZUCT_TYP_SKL = "X";  
    
    /**
     * faktf.pdv faktura
     */    
    public static final String FA_FPDV_FAKTURA = "F";   
    /**
     * faktf.pdv predfaktura
     */    
    public static final String FA_FPDV_PREDFAK = "P";       
    /**
     * faktf.pdv dobropis
     */    
    public static final String FA_FPDV_DOBROPIS = "D";   
    /**
     * faktf.pdv vrubopis
     */    
    public static final String FA_FPDV_VRUBOPIS = "V";       
    
     /**
     * faktf.fauhrad, Prikaz na prevol
     */    
    public static final String FA_UHRADA_PPRIKAZP = "P"; 
    /**
     * faktf.fauhrad, Inkaso
     */    
    public static final String FA_UHRADA_INKASO = "I";    
    /**
     * faktf.fauhrad, Hotovost
     */    
    public static final String FA_UHRADA_HOTOVOST = "H";      
    /**
     * faktf.fauhrad, Dobierka
     */    
    public static final String FA_UHRADA_DOBIERKA = "D";      
    /**
     * faktf.fauhrad, Platba vopred
     */    
    public static final String FA_UHRADA_VOPRED = "V";     
    /**
     * faktf.fauhrad, Ina
     */    
    public static final String FA_UHRADA_INA = "X";         

    
 
    /**
     * dph rezim, standardny
     */
    public static final String DPH_REZIM_STD = "A";    
    /**
     * dph rezim, prenos
     */
    public static final String DPH_REZIM_PRENOS = "B";   
    /**
     * dph rezim, eu
     */
    public static final String DPH_REZIM_EU = "C";
    /**
     * dph rezim, 3k
     */
    public static final String DPH_REZIM_3K = "D";   
      
    
    
    /**
     * cispotrdan.typ, LPA
     */
    public static final String SPOTRDAN_TYP_LPA = "A"; 
    /**
     * cispotrdan.typ, litre
     */
    public static final String SPOTRDAN_TYP_LITRE = "B"; 
    
    
    
    /**
     * Prenos adr.id = 0, centrala - nulta adresa
     */
    public static final String ADRESA_CENTRALA = "0";

   
    
    /**
     * tn_cfg.kluc='LOCALE' - lokalisacie
     */
    public static final String TN_CFG_LOCALE_KLUC = "LOCALE";
      
   /**
     * tn_cfg.cfg='CFG_EKO' - lokalizacie, eko cfg
     */
    public static final String TN_CFG_EKO_KLUC = "CFG_EKO";
    /**
     * tn_cfg.cfg='CFG_SKLAD' - lokalizacie, sklad
     */
    public static final String TN_CFG_SKLAD_KLUC = "CFG_SKLAD";      
    /**
     * TN_CFG_EKO "FAV_VYSTZP automaticky vystavenie faktury pri zaplateni platobnou kartou"
     */
    public static final String TN_CFG_EKO_PRM_FAV_VYSTAV_ZDANPL = "FAV_VYSTZP";
    /**
     * TN_CFG_EKO "FAV_UCTZP automaticky uctovanie faktury pri zaplateni platobnou kartou"
     */
    public static final String TN_CFG_EKO_PRM_FAV_ZAUCT_ZDANPL = "FAV_UCTZP";
    /**
     * TN_CFG_EKO "FAV_KODFIRMY Kod username firmy"
     */
    public static final String TN_CFG_EKO_PRM_FAV_KODFIRMY = "FAV_KODFIRMY";
    /**
     * TN_CFG_EKO "FAV_FAKTURA_PIC, img blob"
     */
    public static final String TN_CFG_EKO_PRM_LOGO = "FAV_FAKTURA_PIC";
    /**
     * TN_CFG_EKO "FAV_PRINTFAKTC, fakt cislo fakturu"
     */
    public static final String TN_CFG_EKO_PRM_FAV_PRINTFAKTC = "FAV_PRINTFAKTC";    
    /**
     * TN_CFG_SKLAD "RS_ON vlastnik ma RS"
     */
    public static final String TN_CFG_SKLAD_PRM_RS_ON = "RS_ON";
    /**
     * TN_CFG_SKLAD "RS_SARZA vlastnik ma sarze"
     */
    public static final String TN_CFG_SKLAD_PRM_RS_SARZA = "RS_SARZA";
    /**
     * TN_CFG_SKLAD "RS_D_VYROBA"
     */
    public static final String TN_CFG_SKLAD_PRM_RS_D_VYROBA = "RS_D_VYROBA";
    /**
     * TN_CFG_SKLAD "RS_D_SPOTREBA"
     */
    public static final String TN_CFG_SKLAD_PRM_RS_D_SPOTREBA = "RS_D_SPOTREBA";
    /**
     * TN_CFG_SKLAD "RS_MIESTO vlastnik ma miesto "
     */
    public static final String TN_CFG_SKLAD_PRM_RS_MIESTO = "RS_MIESTO";
    /**
     * TN_CFG_SKLAD "RS_SSCC"
     */
    public static final String TN_CFG_SKLAD_PRM_RS_SSCC = "RS_SSCC";    
     
    
    
    /**
     * tn_cfg.prm.value=B - SK
     */
    public static final String LOCALE_SK = "B";
    /**
     * tn_cfg.prm.value=C - CZ
     */
    public static final String LOCALE_CZ = "C";    
    
    
    /**
     * Prefix pre cislovanie-fakturacia, Neprefixuj vystupne cislo-nikdy, default
     */ 
    public static final String FA_FAKTC_PREFIX_NONE = "0";
  
    /**
     * Prefix pre cislovanie-fakturacia, RR<cislo>
     */ 
    public static final String FA_FAKTC_PREFIX_RR = "1"; 
    
    /**
     * Prefix pre cislovanie-fakturacia, RR<cislo>MM<cislo>
     */ 
    public static final String FA_FAKTC_PREFIX_RRMM = "2";

    /**
     * Prefix pre cislovanie-fakturacia, RRRR<cislo>
     */ 
    public static final String FA_FAKTC_PREFIX_RRRR = "3";
    
    /**
     * Prefix pre cislovanie-fakturacia, RRRR<cislo>MM<cislo>
     */ 
    public static final String FA_FAKTC_PREFIX_RRRRMM = "4";    
    

      
    /**
     * pckasah.ddtyp, ddlistfav
     */
    public static final String DDTYP_FAV = "A"; 
    /**
     * pckasah.ddtyp, ddlistskhd
     */    
    public static final String DDTYP_SKHD = "B";    
    /**
     * pckasah.ddtyp, ddlistfap
     */    
    public static final String DDTYP_FAP = "C";
    /**
     * pckasah.ddtyp, ddlistfin
     */    
    public static final String DDTYP_FIN = "D";    
    /**
     * pckasah.ddtyp, ddlistekasa
     */    
    public static final String DDTYP_EKASA = "E";
    /**
     * pckasah.ddtyp, ine
     */    
    public static final String DDTYP_INE = "F";        
    
    
    /**
     * SKL.OBPR Odvod cez transakcny blok, Hlavicka
     */    
    public static final String OBPR_BLOK_H = "H";  
    /**
     * SKL.OBPR Odvod cez transakcny blok, Riadky
     */    
    public static final String OBPR_BLOK_R = "R"; 

    /**
     * 
     *          nozaokruhlenie napr. 5000
     */
    public static String ROUND2_X_NONE = "X";
    
    /**
     * 
     *          zaokruhlenie na 0,10 nahor
     */
    public static String ROUND2_A_0_10_UP = "A";
    
    
    /**
     * 
     *          zaokruhlenie na 0,10 matem 4999=5000
     */    
    public static String ROUND2_B_0_10_MID = "B";

    
    /**
     * 
     *          zaokruhlenie na 0,10 nadol
     */        
    public static String ROUND2_C_0_10_DOWN = "C";


    /**
     * 
     *          zaokruhlenie na 1 nahor.
     */            
    public static String ROUND2_D_1_UP = "D";

    /**
     * 
     *          zaokruhlenie na 1 matem
     */    
    public static String ROUND2_E_1_MID = "E";

    /**
     * 
     *          zaokruhlenie na 1 nadol
     */    
    public static String ROUND2_F_1_DOWN = "F";

    /**
     * 
     *          zaokruhlenie na 0,50 nahor 
     */    
    public static String ROUND2_G_0_50_UP = "G";

    /**
     * 
     *          zaokruhlenie na 0,50 matem 
     */    
    public static String ROUND2_H_0_50_MID = "H";

    /**
     * 
     *          zaokruhlenie na 0,50 nadol
     */      
    public static String ROUND2_I_0_50_DOWN = "I";

    /**
     * 
     *          zaokruhlenie na 5 nahor 4999==5000
     */    
    public static String ROUND2_J_5_UP = "J";

    /**
     * 
     *          zaokruhlenie na 5 matem 4999=5000 
     */    
    public static String ROUND2_K_5_MID = "K";
    
    /**
     * 
     *          zaokruhlenie na 5 nadol
     */        
    public static String ROUND2_L_5_DOWN = "L";

    /**
     * 
     *          zaokruhlenie na 10 nahor 
     */    
    public static String ROUND2_M_10_UP = "M";

    /**
     * 
     *          zaokruhlenie na 10 matem 
     */    
    public static String ROUND2_N_10_MID = "N";
    
    /**
     * 
     *          zaokruhlenie na 10 nadol
     */         
    public static String ROUND2_O_10_DOWN = "O";

    /**
     * 
     *          zaokruhlenie na 0.05 nahor 
     */    
    public static String ROUND2_P_0_05_UP = "P";

    /**
     * 
     *          zaokruhlenie na 0.05 matem 
     */    
    public static String ROUND2_Q_0_05_MID = "Q";
    
    /**
     * 
     *          zaokruhlenie na 0.05 nadol
     */         
    public static String ROUND2_R_0_05_DOWN = "R";

    /**
     * Fixed two-character CR LF sequence, the same on every platform rather than taken from the
     * system line separator.
     */
    public static final String JASPER_CRLF = "\r\n";
    
    /**
     * kod tovaru - pre overenie master sada
     */
    public static final String CODE_MASTER_SADA = "{SET}";
    
    /**
     * Literal item codes in the same brace-delimited form as CODE_MASTER_SADA; a change here
     * changes which stored codes match.
     */
    public static final String CODE_RETPCK_GLASS = "{RETS}";
    public static final String CODE_RETPCK_PETCAN = "{RETP}";    
    
}
