/*
 * Gives hand-built catalogue XML to HubAppliXMLObject through the platform DOM parser, then checks
 * what parseXml keeps. That is the server URL, the applications to offer, and the warning or error
 * string ids for error documents and wrong shapes. HEAD and TAIL wrap group elements in base,
 * agent and applications, and app() builds a single application entry.
 */
package fr.allano.vvmandroid.ui.hubappli;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What the hub screen makes of the catalogue shapes the server may send. */
@RunWith(RobolectricTestRunner.class)
public class HubAppliXMLObjectTest {

    /**
     * server_url holds the local server's address; the first test expects getServeurUrl() to
     * return it unchanged.
     */
    private static final String HEAD = "<base><agent><server_url>http://127.0.0.1:8380/hub</server_url><applications>";
    private static final String TAIL = "</applications></agent></base>";

    private static HubAppliXMLObject parse(String xml) throws Exception {
        // The constructor only receives the parsed document and a context; parseXml() must run
        // before any getter is read.
        HubAppliXMLObject hub = new HubAppliXMLObject(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), Application.getContext());
        hub.parseXml();
        return hub;
    }

    private static String app(String name, String pkg, String url, String icon) {
        // The url sits in CDATA, so characters such as & need no escaping; version is fixed at 1,
        // and an empty icon becomes a null icon URL.
        return "<application><name>" + name + "</name><package>" + pkg + "</package><url><![CDATA[" + url
                + "]]></url><icon_url>" + icon + "</icon_url><version>1</version></application>";
    }

    @Test
    public void theOperatorsGroupGivesTheApplicationsButTheAppItself() throws Exception {
        // Only the bytel group counts. In it, the entry named like the application and the one
        // with the app's own package are dropped, leaving only com.example.tools. The "Tools"
        // entry in the other group is ignored as well.
        HubAppliXMLObject hub = parse(HEAD + "<group><name>other</name>" + app("Tools", "com.example.other", "http://a", "") + "</group>"
                + "<group><name>bytel</name>" + app(Application.getName(), "com.example.same.name", "http://b", "")
                + app("Me", "fr.allano.vvmandroid", "http://c", "") + app("Tools", "com.example.tools", "http://d/tools.apk", "")
                + "</group>" + TAIL);

        assertEquals(1, hub.getApplisNumber());
        ByTelAppli tools = hub.getApplisToGet().get(0);
        // The url given in the XML is replaced by a market search on the package name.
        assertEquals("market://search?q=pname:com.example.tools", tools.getUrl());
        assertNull(tools.getIconUrl());
        assertEquals("http://127.0.0.1:8380/hub", hub.getServeurUrl());
    }

    @Test
    public void errorsAndWrongShapesGiveTheirMessages() throws Exception {
        // An error root gives a warning id, not an error id.
        assertEquals(R.string.hub_appli_xml_balise_error, parse("<error>maintenance</error>").getWarnStringId());
        // agent must come first in base
        assertEquals(R.string.hub_appli_xml_parsing_error, parse("<base> <agent/></base>").getWarnStringId());
        // A well-formed catalogue with no bytel group gives the no-application error.
        assertEquals(R.string.hub_appli_no_appli_exception_corps,
                parse(HEAD + "<group><name>other</name>" + app("A", "com.example.a", "http://a", "") + "</group>" + TAIL).getErrorStringId());
        // Empty server_url and applications elements give the parsing error.
        assertEquals(R.string.hub_appli_xml_parsing_error,
                parse("<base><agent><server_url/><applications/></agent></base>").getErrorStringId());
    }
}
