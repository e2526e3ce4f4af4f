/*
 * JAXB root element with no logic, marshalled field by field: ten string fields and four
 * BigDecimal amounts (jcena, cena, zlava, sadzbaDph), each null until a caller sets it.
 */
package tangram.services.eos.data;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class PriceCheckerItem {

    public String kod;
    public String nazov;
    public String poznamka;
    public String alergeny;
    public String vyrobca;

    public String mj;
    public String jmj;
    public BigDecimal jcena;

    public BigDecimal cena;
    public String mena;
    public String akcia;
    public BigDecimal zlava;
    public BigDecimal sadzbaDph;
    public String pictureUrl;

}
