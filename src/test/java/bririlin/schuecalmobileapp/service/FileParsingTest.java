/*
 * Checks how JSONUtils turns document sets and file metadata into models. Before each parse the
 * test sets the API version on the shared context with SysUtils.setApiVersion. Version 2 fixtures
 * use plain keys and arrays. Version 1 fixtures put text under '#' and ids and links under
 * '@'-prefixed keys, and may send a single entry as an object. It also checks that the offline
 * download of a version 1 set queues a request for every invoice and delivery, that an upload body
 * carries parseable XML metadata, and how byte counts become readable sizes.
 */
package bririlin.schuecalmobileapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.model.File;
import bririlin.schuecalmobileapp.offline.RequestQueue;
import bririlin.schuecalmobileapp.offline.requests.DocumentSetDetailRequest;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** The parsing rules the document lists rest on, with fixtures in both layouts of the API. */
public class FileParsingTest extends AppTestBase {

    /**
     * Lets fixtures be written with single quotes inside Java strings. Every apostrophe becomes a
     * double quote, so fixture text can never hold a literal apostrophe.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    private static String names(DocumentSet set) {
        List<String> names = new ArrayList<>();
        for (File doc : set.docs) {
            // A name gets a trailing '?' unless the file has preloaded metadata and an empty
            // subtitle, so each expected string also checks those two flags. For example,
            // 'Angebot' with no '?' means both held.
            names.add(doc.name + (doc.preloadedMetaData && "".equals(doc.listSubTitle) ? "" : "?"));
        }
        return String.join(", ", names);
    }

    @Test
    public void documentSetInBothLayouts() throws Exception {
        SysUtils.setApiVersion(context, "2");
        DocumentSet set = JSONUtils.getInstance(context).parseDocumentSet(json("{'id':'P:D','href':'/mobileapi/documentsets/P:D','name':'Auftrag',"
                + "'offer':{'id':'o','href':'/o.pdf','name':'Angebot'},'confirm':{'id':'c','href':'/c.pdf','name':'AB'},"
                + "'delivery':{'id':'d','href':'/d.pdf','name':'LS'},"
                + "'deliveries':[{'id':'d1','href':'/d1.pdf','name':'LS 1'},{'id':'d2','href':'/d2.pdf','name':'LS 2'}],"
                + "'invoices':[{'id':'r1','href':'/r1.pdf','name':'RE 1'},{'id':'r2','href':'/r2.pdf','name':'RE 2'}],"
                + "'creditnote':{'id':'g','href':'/g.pdf','name':'GS'}}"));
        assertEquals("Auftrag P:D /mobileapi/documentsets/P:D", set.name + " " + set.id + " " + set.href);
        // Beside the single offer, confirm, delivery and credit note, only the first entry of
        // deliveries and of invoices is kept. That gives six names, and LS 2 and RE 2 are absent.
        assertEquals("Angebot, AB, LS, LS 1, RE 1, GS", names(set));
        // Index 3 is the first deliveries entry, which carries type number 2 as well as its id and
        // href.
        assertEquals("d1 /d1.pdf 2", set.docs.get(3).id + " " + set.docs.get(3).href + " " + set.docs.get(3).type);

        // Switches to the legacy layout, where the set is wrapped in 'documentset' and the name is
        // an object holding '#'.
        SysUtils.setApiVersion(context, "1");
        set = JSONUtils.getInstance(context).parseDocumentSet(json("{'documentset':{'@id':'P:D','@href':'/d','name':{'#':'Auftrag'},"
                + "'offer':{'@id':'o','@href':'/o.pdf','#':'Angebot'},'invoice':{'@id':'r','@href':'/r.pdf','#':'RE'}}}"));
        assertEquals("Auftrag P:D /d", set.name + " " + set.id + " " + set.href);
        assertEquals("Angebot, RE", names(set));
        // Index 1 is the invoice, whose id and href come from '@id' and '@href'.
        assertEquals("r /r.pdf", set.docs.get(1).id + " " + set.docs.get(1).href);
        // several invoices come as an array
        set = JSONUtils.getInstance(context).parseDocumentSet(json("{'documentset':{'@id':'P:D','@href':'/d','name':{'#':'Auftrag'},"
                + "'invoice':[{'@id':'r1','@href':'/r1.pdf','#':'RE 1'},{'@id':'r2','@href':'/r2.pdf','#':'RE 2'}]}}"));
        // As in the current layout, only the first of several invoices becomes a doc.
        assertEquals("RE 1", names(set));
    }

    @Test
    public void offlineDownloadOfALegacyDocumentSetLoadsEveryInvoiceAndDelivery() throws Exception {
        SysUtils.setApiVersion(context, "1");
        // Obtains the handler once and ignores the result, so its shared instance exists before
        // the document set builds requests.
        HTTPHandler.getInstance(context);
        final List<String> urls = new ArrayList<>();
        // This queue only records the URL of each added request and sends nothing, so the test
        // sees every request the set queues.
        RequestQueue queue = new RequestQueue(context) {
            @Override
            public void add(Request request) {
                urls.add(request.getUrl());
            }
        };
        bririlin.schuecalmobileapp.activemodel.DocumentSet set = new bririlin.schuecalmobileapp.activemodel.DocumentSet("P:D", queue, context);
        // urls.get(0) below is taken as the detail request's URL, so load(true) must queue that
        // request first.
        set.load(true);
        // Feeds a legacy answer back as if the detail request had returned: two invoices in an
        // array and one delivery as an object.
        set.onLoadResponse(new DocumentSetDetailRequest(urls.get(0), null, null), json("{'documentset':{'@id':'P:D',"
                + "'invoice':[{'@id':'r1'},{'@id':'r2'}],'delivery':{'@id':'d'}}}").toString());
        String loaded = String.join(" ", urls);
        // The trailing space keeps an id such as r1 from matching a longer one such as r10. The
        // joined list is the failure message.
        assertTrue(loaded, loaded.contains("documentsetfiles/r1 ") && loaded.contains("documentsetfiles/r2 ") && loaded.contains("documentsetfiles/d "));
    }

    @Test
    public void uploadMetadataIsWellFormedXml() throws Exception {
        HTTPHandler.getInstance(context);
        // Writes a small UTF-8 text file into the app's files directory to act as the picked
        // upload.
        java.io.File picked = new java.io.File(context.getFilesDir(), "Aufmass 1.txt");
        Files.write(picked.toPath(), "Breite 900".getBytes(StandardCharsets.UTF_8));
        String body = new String(new AddFileRequest("P:I:Aufmass 1.txt", "http://upload.example/7070/mobileapi/files/P:I", context,
                picked, null, null).getBody(), StandardCharsets.UTF_8);
        // The body is multipart. The XML content starts after the blank line that follows its
        // 'application/xml' header, hence + 4 for the CRLF CRLF.
        int start = body.indexOf("\r\n\r\n", body.indexOf("application/xml")) + 4;
        // The part ends at the next CRLF plus boundary dashes. Parsing that slice throws if the
        // metadata is not well-formed XML.
        Element metadata = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body.substring(start, body.indexOf("\r\n--", start))))).getDocumentElement();
        // The root element must be 'file' and carry the id passed to the request, with its spaces
        // and colons intact.
        assertEquals("file P:I:Aufmass 1.txt", metadata.getTagName() + " " + metadata.getAttribute("id"));
    }

    @Test
    public void fileSubtitleInBothLayouts() throws Exception {
        SysUtils.setApiVersion(context, "2");
        JSONUtils json = JSONUtils.getInstance(context);
        // 1536 bytes reads as 1.5 kB and application/pdf as pdf. Only the start and end of the
        // subtitle are fixed, which leaves the time of day unchecked.
        String subtitle = json.parseFileSubHeaderFromMetaData(json("{'lastchanged':'2024-05-03T10:15:30+0200','size':'1536','contenttype':'application/pdf'}"));
        assertTrue(subtitle, subtitle.startsWith("Letzte Änderung: May 3, 2024, ") && subtitle.endsWith("\nTyp: pdf\n1.5 kB"));
        // A date, size or content type that cannot be read passes through unchanged.
        assertEquals("raw values stay", "Letzte Änderung: gestern\nTyp: application/x-unbekannt\nviel",
                json.parseFileSubHeaderFromMetaData(json("{'lastchanged':'gestern','size':'viel','contenttype':'application/x-unbekannt'}")));
        // Without contenttype there is no subtitle at all.
        assertNull(json.parseFileSubHeaderFromMetaData(json("{'lastchanged':'gestern','size':'1'}")));

        SysUtils.setApiVersion(context, "1");
        // Legacy metadata sits under 'file' with its values in '#'. Size 0 prints as '0' and
        // text/plain as txt.
        assertEquals("Letzte Änderung: gestern\nTyp: txt\n0",
                json.parseFileSubHeaderFromMetaData(json("{'file':{'lastchanged':{'#':'gestern'},'size':{'#':'0'},'contenttype':{'#':'text/plain'}}}")));
        // A flat current-layout object also yields null while version 1 is set.
        assertNull(json.parseFileSubHeaderFromMetaData(json("{'lastchanged':'gestern','size':'1','contenttype':'text/plain'}")));
    }

    @Test
    public void readableFileSize() {
        JSONUtils json = JSONUtils.getInstance(context);
        // Zero prints bare, without a unit.
        assertEquals("0", json.readableFileSize(0));
        // Below 1024 the count keeps its grouping separator and the unit B. 1024 is the first
        // value shown in kB.
        assertEquals("1,023 B", json.readableFileSize(1023));
        assertEquals("1 kB", json.readableFileSize(1024));
        assertEquals("1.5 kB", json.readableFileSize(1536));
        // 3L << 30 is 3 × 1024³ bytes, exactly 3 GB. Shifting a long avoids the int overflow that
        // 3 << 30 would cause.
        assertEquals("3 GB", json.readableFileSize(3L << 30));
    }
}
