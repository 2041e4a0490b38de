/*
 * Reads the auth_config raw resource as text, parses it with the platform DOM parser and stores
 * the resulting AuthNode in a static field that getAuthNode returns. getAuthNode gives null until
 * load has succeeded. A read or parse failure is logged and leaves the previous value in place.
 * Each AuthNode element yields the text of its first RTUServer descendant as host, an empty
 * domain, and a manual-domain flag taken from its ManualInputDomain attribute.
 */
package ru.bralelix.rtuclient.model;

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

import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.R;

/**
 * Класс для извлечения узлов для входа из xml файла конфигурации
 */
public class AuthConfig {
    private static AuthNode authNode;

    public static AuthNode getAuthNode() {
        return authNode;
    }

    /**
     * Загрузка из xml файла
     *
     * @param context Context to get Resources
     */
    public static void load(Context context) {
        // Reading and parsing are separate steps so that a missing or unreadable resource and
        // malformed XML are logged differently. Both end without touching authNode.
        String rawConfig = readAuthConfigXml(context);

        RtuLog.i("AuthConfig: raw config: " + rawConfig);

        if (rawConfig == null) {
            return;
        }

        Document document;
        try {
            document = createDocumentFromStream(
                    new ByteArrayInputStream(rawConfig.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            RtuLog.e("AuthConfig: can't parse auth_config.xml", e);
            return;
        }

        parseNodes(document);
    }

    private static Document createDocumentFromStream(InputStream stream)
            throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return db.parse(stream);
    }

    private static String readAuthConfigXml(Context context) {
        InputStream istream = context.getResources().openRawResource(R.raw.auth_config);
        try {
            // Sizes the buffer from available() and fills it with one read call. The bytes are
            // then decoded with the platform default charset.
            byte[] temp = new byte[istream.available()];
            istream.read(temp);
            istream.close();
            return new String(temp, Charset.defaultCharset());
        } catch (IOException e) {
            RtuLog.e("AuthConfig: can't read auth_config.xml", e);
            return null;
        }
    }

    private static void parseNodes(Document document) {

        Element rootElement = document.getDocumentElement();

        // Searches all descendants of the root, not only its direct children.
        NodeList authNodesInfo = rootElement.getElementsByTagName("AuthNode");

        int nodeCount = authNodesInfo.getLength();

        for (int i = 0; i < nodeCount; i++) {
            Element nodeElement = (Element) authNodesInfo.item(i);

            String hasUserDomain = nodeElement.getAttribute("ManualInputDomain");

            String host = "";
            NodeList hostList = nodeElement.getElementsByTagName("RTUServer");
            // Each AuthNode holds its own RTUServer: take the first one inside this node.
            if (hostList != null && hostList.item(0) != null) {
                host = hostList.item(0).getTextContent();
            }

            String domain = "";

            // The static field is reassigned on each pass, so with several AuthNode elements only
            // the last one's values remain. Any ManualInputDomain value other than "0" turns
            // manual domain input on.
            authNode = new AuthNode(host, domain, !hasUserDomain.equals("0"));
        }
    }
}
