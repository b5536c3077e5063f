/*
 * Checks how JSONUtils reads the drawer's list of folders and projects, and a project's full
 * content, in both API layouts chosen through SysUtils.setApiVersion on the shared context. The
 * list helper flattens each item to 'type id name|description', so one assertEquals covers order
 * and fields at once. Project cases share a header string and append optional blocks. They check
 * filled lists and also what becomes null or empty when a block is absent. Legacy fixtures also
 * cover a single entry sent as an object instead of an array.
 */
package bririlin.schuecalmobileapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Project;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** How the drawer's lists and a project's content are read, in both layouts of the API. */
public class FolderProjectParsingTest extends AppTestBase {

    /**
     * Same quote swapping as in the other parsing tests, so fixtures cannot hold an apostrophe.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /** Each entry as "type id name|description". */
    private List<String> list(String text) throws Exception {
        List<String> out = new ArrayList<>();
        // Every case here passes null as the first argument, so the result rests on the JSON
        // alone.
        for (BaseItem item : JSONUtils.getInstance(context).parseFoldersAndProjects(null, json(text))) {
            // A missing description prints as nothing after the bar, not as 'null', so it must
            // come back as an empty string.
            out.add(item.type + " " + item.id + " " + item.name + "|" + item.description);
        }
        return out;
    }

    private ProjectContent project(String text) throws Exception {
        return JSONUtils.getInstance(context).parseProjectContent(new Project(), json(text));
    }

    @Test
    public void foldersAndProjectsInBothLayouts() throws Exception {
        SysUtils.setApiVersion(context, "2");
        // Folders come first with type 0 and projects follow with type 1, even though the JSON
        // lists projects first.
        assertEquals("[0 F Archiv|alt, 1 P Bau|]", list("{'projects':[{'id':'P','href':'/p','name':'Bau'}],"
                + "'folders':[{'id':'F','href':'/f','name':'Archiv','description':'alt'}]}").toString());

        SysUtils.setApiVersion(context, "1");
        // f2 and p2 have no '@description', which covers the empty-description case in this
        // layout.
        String f1 = "{'@id':'F1','@href':'/f1','#':'A','@description':'a'}", f2 = "{'@id':'F2','@href':'/f2','#':'B'}";
        String p1 = "{'@id':'P1','@href':'/p1','#':'C','@description':'c'}", p2 = "{'@id':'P2','@href':'/p2','#':'D'}";
        // In the legacy layout both lists sit inside an outer 'folder' object, under the keys
        // 'folder' and 'project'.
        assertEquals("[0 F1 A|a, 0 F2 B|, 1 P1 C|c, 1 P2 D|]",
                list("{'folder':{'folder':[" + f1 + "," + f2 + "],'project':[" + p1 + "," + p2 + "]}}").toString());
        // a single entry comes as an object
        assertEquals("[0 F1 A|a, 1 P1 C|c]", list("{'folder':{'folder':" + f1 + ",'project':" + p1 + "}}").toString());
        // Either key may be absent and the other is still read.
        assertEquals("[1 P1 C|c]", list("{'folder':{'project':" + p1 + "}}").toString());
        assertEquals("[0 F2 B|]", list("{'folder':{'folder':[" + f2 + "]}}").toString());
        // An object with neither key gives an empty result; a null one would have thrown in the
        // helper's loop.
        assertEquals("[]", list("{}").toString());
    }

    @Test
    public void projectContentInTheCurrentLayout() throws Exception {
        SysUtils.setApiVersion(context, "2");
        // Shared header ending in a comma; each case appends its own payment condition and
        // optional blocks.
        String head = "'id':'P','href':'/p','name':'Bau','state':{'name':'order'},'createdby':{'name':'Jonas','href':'/u/j'},"
                + "'lastchangedby':{'name':'Sabine','href':'/u/s'},'created':'2024-01-02T08:00:00+0100',"
                + "'deliverydate':'2024-02-01T08:00:00+0100','issuedate':'2024-01-03T08:00:00+0100','lastchanged':'2024-01-04T08:00:00+0100',"
                + "'actions':[{'id':'calculation','name':'calculation','href':'/c'},{'id':'bulklist','name':'bulklist','href':'/b'}],";
        // discount3 is left out, so parsing stops after discount2 and the discount4 entry is never
        // read.
        ProjectContent content = project("{" + head + "'paymentcondition':{'paymenttarget':21,"
                + "'discount1':{'days':'7','deduction':'3'},'discount2':{'days':'14','deduction':'1.5'},'discount4':{'days':'30','deduction':'1'}},"
                + "'address':{'streetNr':'Weg 1','city':'Lahr'},'customer':{'id':'K','href':'/k','name':'Meier','firstname':'Hans'},"
                + "'additionalcontacts':[{'id':'X','href':'/x','name':'Bauleitung'}],'files':[{'id':'P:a.txt','href':'/f/a.txt','name':'a.txt'}],"
                + "'documentsets':[{'id':'P:D','href':'/d','name':'Auftrag'}],"
                + "'items':[{'id':'P:1','href':'/i/1','name':'Pos. 1','quantity':2,'system':{'name':'Alu 75'},'uvalue':'1.3',"
                + "'coatings':{'aluminium':{'inner':{'colour':{'name':'weiß'}},'outer':{'colour':{'name':'grau'}}}}},"
                + "{'id':'P:2','href':'/i/2','name':'Pos. 2'}]}");
        // paymenttarget is given as the number 21 here, not as a string.
        assertEquals("Bau|order|Jonas|Sabine|21", content.name + "|" + content.state + "|" + content.authorName + "|" + content.lastEditorName
                + "|" + content.paymentConditionsTarget);
        // the discounts stop at the first missing number
        assertEquals(2, content.paymentConditions.size());
        // The second discount's strings '14' and '1.5' become the numbers 14 and 1.5.
        assertEquals(14, content.paymentConditions.get(1).days);
        assertEquals(1.5, content.paymentConditions.get(1).deduction, 0);
        assertEquals("Lahr", content.projectContact.address.city);
        // The customer contact is tagged 'customer', while entries of additionalcontacts are
        // tagged 'additional'.
        assertEquals("Meier|Hans|customer", content.customerContact.name + "|" + content.customerContact.firstname + "|" + content.customerContact.type);
        assertEquals("additional", content.additionalContacts.get(0).type);
        // A document set listed inside a project gets type 7.
        assertEquals(7, content.documentsets.get(0).type);
        // the actions in the order bulk list, calculation, with the app's names
        assertEquals("Stückliste /b, Kalkulation /c", content.actions.get(0).title + " " + content.actions.get(0).href + ", "
                + content.actions.get(1).title + " " + content.actions.get(1).href);
        // Reads values nested in the item: the system's name, the uvalue text and the outer
        // aluminium colour under coatings.
        assertEquals("2 Alu 75 1.3 grau", content.items.get(0).quantity + " " + content.items.get(0).system + " " + content.items.get(0).uvalue
                + " " + content.items.get(0).coatings.aluminium.outerColor);
        // An item without quantity keeps it null rather than zero.
        assertNull(content.items.get(1).quantity);

        // With no address, customer or contacts those fields stay null, while files, document
        // sets, items and payment conditions become empty lists.
        content = project("{" + head + "'paymentcondition':{'paymenttarget':0}}");
        assertNull(content.projectContact);
        assertNull(content.customerContact);
        assertNull(content.additionalContacts);
        assertEquals("0 0 0 0", content.files.size() + " " + content.documentsets.size() + " " + content.items.size() + " " + content.paymentConditions.size());
    }

    @Test
    public void projectContentInTheLegacyLayout() throws Exception {
        SysUtils.setApiVersion(context, "1");
        // Legacy values are objects with the text under '#'. The block is named
        // 'paymentconditions' and its target is the string '30'.
        String head = "'@id':'P','@href':'/p','name':{'#':'Bau'},'state':{'#':'offer'},'createdby':{'#':'Jonas','@href':'/u/j'},"
                + "'lastchangedby':{'#':'Sabine','@href':'/u/s'},'created':{'#':'2024-01-02T08:00:00+0100'},"
                + "'deliverydate':{'#':'2024-02-01T08:00:00+0100'},'issuedate':{'#':'2024-01-03T08:00:00+0100'},"
                + "'lastchanged':{'#':'2024-01-04T08:00:00+0100'},"
                + "'paymentconditions':{'paymenttarget':{'#':'30'},'discount1':{'days':{'#':'10'},'deduction':{'#':'2'}}}";
        String file = "{'@id':'P:a.txt','@href':'/f/a.txt','#':'a.txt'}", set = "{'@id':'P:D','@href':'/d','#':'Auftrag'}";
        String contact = "{'#':'Köhler','@href':'/k'}", item = "{'@id':'P:1','@href':'/i/1','#':'Pos. 1','@description':'Fenster'}";

        // Two entries of each list arrive as arrays, with items nested under 'items'.'item'. The
        // offer action has only '@href' and no '#' name.
        ProjectContent lists = project("{'project':{" + head + ",'file':[" + file + "," + file + "],'documentset':[" + set + "," + set + "],"
                + "'additional':[" + contact + "," + contact + "],'items':{'item':[" + item + "," + item + "]},"
                + "'address':{'city':{'#':'Lahr'}},'customer':" + contact + ","
                + "'calculation':{'@href':'/c','#':'calculation'},'bulklist':{'@href':'/b','#':'bulklist'},'offer':{'@href':'/o'}}}");
        assertEquals("Bau|offer|Jonas|Sabine|30|10", lists.name + "|" + lists.state + "|" + lists.authorName + "|" + lists.lastEditorName
                + "|" + lists.paymentConditionsTarget + "|" + lists.paymentConditions.get(0).days);
        // Each array of two entries gives a list of two.
        assertEquals("2 2 2 2", lists.files.size() + " " + lists.documentsets.size() + " " + lists.additionalContacts.size() + " " + lists.items.size());
        assertEquals("Pos. 1|Fenster", lists.items.get(1).name + "|" + lists.items.get(1).description);
        assertEquals("Lahr", lists.projectContact.address.city);
        // The customer's href comes from its '@href' key.
        assertEquals("Köhler|/k|customer", lists.customerContact.name + "|" + lists.customerContact.href + "|" + lists.customerContact.type);
        // an action without its name is left out
        assertEquals("Stückliste /b, Kalkulation /c", lists.actions.get(0).title + " " + lists.actions.get(0).href + ", "
                + lists.actions.get(1).title + " " + lists.actions.get(1).href);
        // Only the bulk list and calculation remain; the nameless offer is dropped.
        assertEquals(2, lists.actions.size());

        // a single entry comes as an object
        ProjectContent single = project("{'project':{" + head + ",'file':" + file + ",'documentset':" + set + ",'additional':" + contact
                + ",'items':{'item':" + item + "}}}");
        // Each list still gets its one entry when the legacy layout sends it as an object.
        assertEquals("1 1 1 1", single.files.size() + " " + single.documentsets.size() + " " + single.additionalContacts.size() + " " + single.items.size());
        assertEquals("Köhler|additional", single.additionalContacts.get(0).name + "|" + single.additionalContacts.get(0).type);
        assertEquals("Pos. 1", single.items.get(0).name);

        // Without optional blocks, files, document sets, items and actions are empty lists, while
        // the contacts and the address stay null.
        ProjectContent none = project("{'project':{" + head + "}}");
        assertEquals("0 0 0 0", none.files.size() + " " + none.documentsets.size() + " " + none.items.size() + " " + none.actions.size());
        assertNull(none.additionalContacts);
        assertNull(none.customerContact);
        assertNull(none.projectContact);
    }
}
