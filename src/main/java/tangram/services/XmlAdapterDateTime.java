/*
 * Converts between Date and its date-and-time text for JAXB-bound fields by delegating both
 * directions to Rest's date-time formatter and parser.
 */
package tangram.services;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XmlAdapterDateTime extends XmlAdapter<String, Date> {
    @Override
    public String marshal(Date date) throws Exception {
        return Rest.formatDateTime(date);
    }

    @Override
    public Date unmarshal(String s) throws Exception {
        return Rest.parseDateTime(s);
    }
}
