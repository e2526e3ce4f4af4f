/*
 * A SAX handler that folds an XML document into an XmlNode tree. An element holding only text
 * becomes a value on the current node, keyed by its name; an element containing other elements
 * becomes a child node. The outermost element becomes a child of the synthetic root, and
 * attributes are ignored.
 */
package tangram.services;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlNodeHandler extends DefaultHandler {
    private final XmlNode root = new XmlNode();
    private XmlNode node = root;
    private String elementName;
    private String elementValue;
    private boolean elementOpened;

    public XmlNode getRoot() {
        return root;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // An element becomes a node only when a child start tag arrives while it is still open.
        // For example, in <a><b>1</b></a> the start of b creates node a, and b=1 becomes a value
        // on it.
        if (elementOpened) {
            node = node.addChild(elementName);
        }

        elementName = qName;
        elementValue = null;
        elementOpened = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A matching name means a leaf is closing, so its text is stored. Otherwise a node is
        // closing, and the handler moves back up to its parent.
        if (qName.equals(elementName)) {
            node.setValue(qName, elementValue);
            elementName = null;
            elementValue = null;
            elementOpened = false;
        } else {
            elementOpened = false;
            node = node.getParent();
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Text may arrive in several chunks, so the chunks are concatenated. Text is kept only
        // while the current element is open.
        if (elementOpened) {
            String text = new String(ch, start, length);
            if (elementValue == null) {
                elementValue = text;
            } else {
                elementValue = elementValue + text;
            }
        }
    }
}
