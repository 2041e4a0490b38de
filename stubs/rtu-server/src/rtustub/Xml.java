/*
 * Part of the RTU server stand-in (stubs/rtu-server): the operator's RTU server cannot be had here,
 * so this small HTTPS server answers the app's RTU requests from its own in-memory state.
 * This file: XML reading and writing helpers (JDK DOM only).
 */
package rtustub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Xml {

    private Xml() {
    }

    static Document parse(byte[] bytes) throws Exception {
        return parse(new ByteArrayInputStream(bytes));
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setExpandEntityReferences(false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(in);
    }

    /** Direct children of parent with the given tag, in document order. */
    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        if (parent == null) {
            return out;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trimmed text of the first direct child with this tag, or null when there is no such child. */
    static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    /** Attribute value, or def when the attribute is absent. */
    static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Appends {@code <name>value</name>}. The client parses required elements strictly and refuses
     * an empty one, and its own sign for "no value" is a single line break, so an empty or null
     * value is written as "\n".
     */
    static StringBuilder el(StringBuilder b, String name, String value) {
        String v = (value == null || value.isEmpty()) ? "\n" : escape(value);
        return b.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
    }

    static StringBuilder el(StringBuilder b, String name, long value) {
        return b.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }

    static StringBuilder el(StringBuilder b, String name, boolean value) {
        return b.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }
}
