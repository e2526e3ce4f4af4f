/*
 * Plain mutable holder of a type, rate, flag, base and tax amounts and a text code, with no logic;
 * PrintFavFields keeps a list of them.
 */
package tangram.eos.print;

import java.math.BigDecimal;

public class PrintFavVatItem {
	public String typ;
	public BigDecimal sadzba;
	public String flgdph;
	public BigDecimal scmbd;
	public BigDecimal scmdan;
	public BigDecimal sumbd;
	public BigDecimal sumdan;
	public String kvodiel;
}
