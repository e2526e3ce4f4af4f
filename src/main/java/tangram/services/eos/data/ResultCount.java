/*
 * Wraps one int count for XML output; the private no-arg constructor exists for JAXB, and callers
 * use the int constructor.
 */
package tangram.services.eos.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ResultCount {
    private int count;

    @SuppressWarnings("unused")
    private ResultCount() {
    }

    public ResultCount(int count) {
        this.count = count;
    }

}
