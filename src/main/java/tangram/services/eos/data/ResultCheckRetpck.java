/*
 * JAXB result whose used flag records which constructor built it. The no-arg form sets used to
 * false and leaves date, kasa and xp null; the three-argument form sets used to true and fills all
 * three. The fields are private with no accessors, so only field access puts them into the XML.
 */
package tangram.services.eos.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ResultCheckRetpck {

    private final Boolean used;

    @XmlJavaTypeAdapter(XmlAdapterDateTime.class)
    private Date date;

    private String kasa;
    private String xp;

    public ResultCheckRetpck() {
        this.used = Boolean.FALSE;
    }

    public ResultCheckRetpck(Date date, String kasa, String xp) {
        this.used = Boolean.TRUE;
        this.date = date;
        this.kasa = kasa;
        this.xp = xp;
    }

}
