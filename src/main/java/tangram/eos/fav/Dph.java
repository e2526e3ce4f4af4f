/*
 * Holds one VAT line and recalculates its tax and home-currency sums from scmbd. Before recalc is
 * called, scmbd must be set, and sadzba_dph too when flg_dph is "A".
 */
package tangram.eos.fav;

import java.math.BigDecimal;

import tangram.eos.EosUtils;

public class Dph
{
  public String dphtyp;
  public BigDecimal sadzba_dph;
  public String flg_dph;
  public BigDecimal scmbd;
  public BigDecimal sumbd;
  public BigDecimal sumbduct; // zaklad prepocitany kurzom kurz
  public BigDecimal scmdan;
  public BigDecimal sumdan;
  public String kvoddiel;
  public String kvtd;
  public String popis;
  
  public void recalc(String currencyCodeHome, BigDecimal kurz, BigDecimal kurzdph)
  {
    // Any flg_dph other than "A", including null, gives zero tax.
    if ("A".equals(flg_dph))
    {
      scmdan = EosUtils.calcSdph(scmbd, sadzba_dph, 2);
    }
    else
    {
      scmdan = BigDecimal.ZERO;
    }
    // The base and the tax use kurzdph, while sumbduct uses kurz, so the two can differ when the
    // rates differ.
    sumbd = EosUtils.calcWithRate(scmbd, currencyCodeHome, kurzdph, 2); // sumbd vzdy v kurzdph
    sumdan = EosUtils.calcWithRate(scmdan, currencyCodeHome, kurzdph, 2);
    sumbduct = EosUtils.calcWithRate(scmbd, currencyCodeHome, kurz, 2); // sumbduct v kurz
  }

}
