/*
 * Loads one authentication node from a raw XML resource into a static field that getAuthNode
 * returns. load reads the resource into a string, parses it as a DOM document and passes it to
 * parseAuthNodes, which builds an AuthNode from each AuthNode element. A read or parse failure is
 * logged and leaves the stored node unchanged. Until a load finds at least one AuthNode element,
 * getAuthNode returns null, so callers must run load first.
 */
package app.model;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import log.Logger;

import resources.RawResources;

public abstract class AuthConfig {

    /**
     * Static state shared by every caller of this class; written only in parseAuthNodes.
     */
    private static AuthNode authNode;

    /**
     * Creates a new default factory and builder on each call; parse errors reach the caller as
     * SAXException.
     */
    private static Document parseDocument(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(inputStream);
    }

    public static AuthNode getAuthNode() {
        return authNode;
    }

    public static void load(Context context) {
        Document authDoc;
        String xml;
        xml = readRawConfig(context);
        Logger.info("AuthConfig: raw config: " + xml);
        // readRawConfig has already logged the read failure and returned null; stop here without
        // touching authNode.
        if (xml == null) {
            return;
        }
        try {
            // The string is encoded as UTF-8 bytes for the parser; any exception, not only the
            // declared ones, is logged and ends the load.
            authDoc = parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.error("AuthConfig: can't parse auth_config.xml", e);
            return;
        }
        parseAuthNodes(authDoc);
    }

    private static void parseAuthNodes(Document document) {

        Element rootElement = document.getDocumentElement();

        // getElementsByTagName searches all descendants in document order, not only direct
        // children of the root.
        NodeList authNodeList = rootElement.getElementsByTagName("AuthNode");

        int lenNodes = authNodeList.getLength();
        // Each pass replaces authNode, so with several AuthNode elements the last one wins; with
        // none, authNode keeps its earlier value.
        for (int i = 0; i < lenNodes; i++) {

            Element authNodeElement = (Element) authNodeList.item(i);

            // getAttribute returns an empty string when the attribute is absent, which is not "0".
            String manualInputDomain = authNodeElement.getAttribute("ManualInputDomain");

            NodeList rtuServerNodeList = authNodeElement.getElementsByTagName("RTUServer");

            // Each AuthNode carries its own RTUServer element
            String rtuServerAddress = "";
            // With no RTUServer descendant, item(0) is null and the address stays empty; otherwise
            // the text of the first match is used.
            if (rtuServerNodeList != null) {
                if (rtuServerNodeList.item(0) != null) {
                    rtuServerAddress = rtuServerNodeList.item(0).getTextContent();
                }
            }

            String domain = "";
            // Only the exact value "0" turns manual input off: "1", "" or a missing attribute all
            // give true.
            boolean isManualDomainEnabled = !manualInputDomain.equals("0");

            authNode = new AuthNode(rtuServerAddress, domain, isManualDomainEnabled);
        }

    }

    private static String readRawConfig(Context context) {
        InputStream is = context.getResources().openRawResource(RawResources.AUTH_CONFIG);

        String result;
        try {
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            // The bytes are decoded with the platform default charset.
            Charset charset = Charset.defaultCharset();
            result = new String(data, charset);

        } catch (IOException e) {
            // Returning null makes load stop before parsing.
            Logger.error("AuthConfig: can't read auth_config.xml", e);
            return null;
        }
        return result;
    }

}
