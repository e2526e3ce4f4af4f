/*
 * JAXB result holder with public fields and no logic; the wrapper-typed fields can stay null, and
 * vystavene is written through XmlAdapterDateOnly instead of the date-time adapter used by the
 * other results.
 */
package tangram.services.eos.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateOnly;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ResultPpgFavLoad {
    public String cfgDf;
    public Integer cfgMaxDays;

    public Boolean exists;
    public String xx;
    public String df;
    public String faktc;

    @XmlJavaTypeAdapter(XmlAdapterDateOnly.class)
    public Date vystavene;

    public String firma;
    public String pobocka;
    public String vs;
    public BigDecimal suma;

    public Integer dlcount;
    public String dlxx;
    public String dl;
}
