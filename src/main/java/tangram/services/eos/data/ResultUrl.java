/*
 * Wraps one URL string for XML output; the private no-arg constructor serves JAXB.
 */
package tangram.services.eos.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ResultUrl {

    /**
     * Being static, it is not marshalled; it is a public marker string that callers can use.
     */
    public final static String NONE = "NONE";

    private String url;

    @SuppressWarnings("unused")
    private ResultUrl() {
    }

    public ResultUrl(String url) {
        this.url = url;
    }

}
