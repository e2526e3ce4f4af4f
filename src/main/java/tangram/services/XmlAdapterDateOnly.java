/*
 * Converts between Date and its date-only text for JAXB-bound fields by delegating both directions
 * to Rest's date-only formatter and parser.
 */
package tangram.services;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XmlAdapterDateOnly extends XmlAdapter<String, Date> {
    @Override
    public String marshal(Date date) throws Exception {
        return Rest.formatDateOnly(date);
    }

    @Override
    public Date unmarshal(String s) throws Exception {
        return Rest.parseDateOnly(s);
    }
}
