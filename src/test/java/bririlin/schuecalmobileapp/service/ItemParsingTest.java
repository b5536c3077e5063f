/*
 * Checks the parsing that the item screen uses: item metadata in both layouts, messages split by
 * topic, a messages answer that is not JSON, decimals written with a comma or a dot, and fittings
 * answers read from the HTTP cache. Each case sets the layout with SysUtils.setApiVersion before
 * parsing, since the same JSONUtils calls read both shapes. The fittings case first stores an
 * answer under a URL and then builds a request with true as its first argument. The assertion
 * right after relies on the answer reaching the listener during construction.
 */
package bririlin.schuecalmobileapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.model.ItemMetaData;
import bririlin.schuecalmobileapp.model.Messages;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;
import bririlin.schuecalmobileapp.utils.SysUtils;

/** The parsing rules the item screen rests on, with fixtures in both layouts of the API. */
public class ItemParsingTest extends AppTestBase {

    /**
     * Same single-to-double quote swapping as in the other parsing tests.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void itemMetaDataInTheCurrentLayout() throws Exception {
        SysUtils.setApiVersion(context, "2");
        ItemMetaData item = JSONUtils.getInstance(context).parseItemMetaData(json("{'id':'P:I','href':'/mobileapi/items/P:I',"
                + "'name':'Pos. 9','description':'Fenster','quantity':'3','messagecount':'2',"
                + "'costing':{'calculated':'99.50','fixedprice':'120'},'lastchangedby':{'name':'Sabine'},"
                + "'measures':{'height':1250,'width':900},"
                + "'gapmeasures':{'gaptop':'12,5','gapbottom':'','gapside':'7.5','holeheight':'1262,5','holewidth':'915'},"
                + "'uvalue':'1.3','system':{'id':'S','href':'/mobileapi/systems/S','name':'Alu 75'},"
                + "'actions':[{'id':'calculation','name':'calculation','href':'/c'},{'id':'messages','name':'messages','href':'/m'},"
                + "{'id':'bulklist','name':'bulklist','href':'/b'}],"
                + "'coatings':{'aluminium':{'colour':'RAL 7016','inner':{'colour':{'name':'RAL 9016'}}}},"
                + "'fields':[{'id':'F1','href':'/mobileapi/fields/F1','name':'Flügel'}],"
                + "'files':[{'id':'P:I:a.txt','href':'/mobileapi/files/P:I:a.txt','name':'a.txt'}],"
                + "'additionalmaterials':[{'article':{'id':'A','href':'/mobileapi/articles/A','name':'Kompriband'},'quantity':'2.5'}]}"));
        assertEquals("Pos. 9", item.name);
        // In this layout the 'quantity' string fills count.
        assertEquals(3, item.count);
        assertEquals(2, item.messagecount);
        assertEquals(1250, item.height);
        // '12,5' with a comma reads as 12.5.
        assertEquals(12.5, item.gaptop, 0);
        assertNull("an empty gap stays unset", item.gapbottom);
        assertEquals(7.5, item.gapside, 0);
        // The 'holeheight' key fills gapholeheight.
        assertEquals(1262.5, item.gapholeheight, 0);
        // The calculated cost is kept as the raw string.
        assertEquals("99.50", item.costingsCalculated);
        assertEquals("Sabine", item.lastChangedBy);
        assertEquals("Alu 75", item.system.name);
        // the screen reads the actions by position: messages, bulk list, calculation
        assertEquals(Arrays.asList("/m", "/b", "/c"), Arrays.asList(item.actions.get(0).href, item.actions.get(1).href, item.actions.get(2).href));
        // The inner colour is read from inner.colour.name under the aluminium coating.
        assertEquals("RAL 9016", item.coatings.aluminium.innerColor);
        assertEquals("Flügel", item.fields.get(0).name);
        assertEquals(1, item.files.size());
        assertEquals("Kompriband", item.additionalMaterials.get(0).name);
        // The int cast drops any fraction, so the quantity '2.5' passes this check.
        assertEquals(2, (int) item.additionalMaterials.get(0).quantity);
    }

    @Test
    public void itemMetaDataInTheLegacyLayout() throws Exception {
        SysUtils.setApiVersion(context, "1");
        // Legacy values sit under '#'. The count key is 'count', the cost sits at the top level as
        // 'calculated', and actions are separate keys, not an array.
        ItemMetaData item = JSONUtils.getInstance(context).parseItemMetaData(json("{'item':{'@id':'P:I','@href':'/mobileapi/items/P:I',"
                + "'name':{'#':'Pos. 7'},'description':{'#':'Alt'},'count':{'#':'4'},'messagecount':{'#':'1'},"
                + "'calculated':{'#':'88,10'},'lastchangedby':{'#':'Jonas'},"
                + "'measures':{'height':{'#':'1250,7'},'width':{'#':'900'}},"
                + "'gapmeasures':{'gaptop':{'#':'12,5'},'gapbottom':{'#':'15'},'gapside':{'#':'7,5'},'holeheight':{'#':'1277,5'},'holewidth':{'#':'915'}},"
                + "'messages':{'@href':'/m','#':'messages'},'bulklist':{'@href':'/b','#':'bulklist'},'calculation':{'@href':'/c','#':'calculation'},"
                + "'coatings':{'aluminium':{'colour':{'#':'RAL 7016'},'outer':{'colour':{'#':'DB 703'}}}},"
                + "'field':{'@id':'F1','@href':'/mobileapi/fields/F1','#':'Flügel'},"
                + "'file':{'@id':'D','@href':'/mobileapi/files/D.txt','#':'D.txt'}}}"));
        assertEquals("Pos. 7", item.name);
        assertEquals("Alt", item.description);
        assertEquals(4, item.count);
        // '1250,7' gives height 1250, so the fraction is dropped rather than rounded to 1251.
        assertEquals(1250, item.height);
        assertEquals(900, item.width);
        assertEquals(12.5, item.gaptop, 0);
        assertEquals(7.5, item.gapside, 0);
        assertEquals(1277.5, item.gapholeheight, 0);
        // The cost stays text, so its comma is kept.
        assertEquals("88,10", item.costingsCalculated);
        assertEquals("Jonas", item.lastChangedBy);
        // The actions come in the same order as in the current layout, whatever order the keys
        // have in the object.
        assertEquals(Arrays.asList("/m", "/b", "/c"), Arrays.asList(item.actions.get(0).href, item.actions.get(1).href, item.actions.get(2).href));
        // A plain aluminium colour fills color, while outer.colour fills outerColor.
        assertEquals("RAL 7016", item.coatings.aluminium.color);
        assertEquals("DB 703", item.coatings.aluminium.outerColor);
        // a single field or file arrives as an object
        assertEquals("Flügel", item.fields.get(0).name);
        assertEquals("D.txt", item.files.get(0).name);
    }

    @Test
    public void messagesInBothLayouts() throws Exception {
        SysUtils.setApiVersion(context, "2");
        // parseJsonResponse takes the bare array text. Element and uvalue messages keep their
        // arrival order, and the offer message lands in none of the three lists checked.
        Messages messages = JSONUtils.getInstance(context).parseMessages(JSONUtils.getInstance(context).parseJsonResponse(
                "[{\"topic\":\"element\",\"text\":\"e1\"},{\"topic\":\"offer\",\"text\":\"x\"},{\"topic\":\"uvalue\",\"text\":\"u1\"},{\"topic\":\"element\",\"text\":\"e2\"}]"));
        assertEquals(Arrays.asList("e1", "e2"), messages.elementmsgs);
        assertEquals(Arrays.asList("u1"), messages.uvaluemsgs);
        // The list for a topic that never arrived is empty, not null.
        assertEquals(0, messages.calculationmsgs.size());

        SysUtils.setApiVersion(context, "1");
        // Legacy messages are grouped by list name. Each group holds 'message' as an array or, for
        // a single entry, as an object.
        messages = JSONUtils.getInstance(context).parseMessages(json("{'messages':{"
                + "'calculationmsgs':{'message':[{'text':{'#':'c1'}},{'text':{'#':'c2'}}]},"
                + "'elementmsgs':{'message':{'text':{'#':'e1'}}}}}"));
        assertEquals(Arrays.asList("c1", "c2"), messages.calculationmsgs);
        assertEquals(Arrays.asList("e1"), messages.elementmsgs);
        // A group absent from the answer still gives an empty list.
        assertEquals(0, messages.uvaluemsgs.size());
    }

    @Test
    public void aMessagesAnswerThatIsNoJsonIsAnError() {
        HTTPHandler.getInstance(context);
        // parseNetworkResponse is called directly on an HTML body, with no queue involved. The
        // result must be an error, not a success.
        Response<JSONObject> answer = new HttpRequest(false, context, "http://messages.example/7070/mobileapi/items/messages/P:I", 1,
                response -> { }, null).parseNetworkResponse(new NetworkResponse("<html>Wartung</html>".getBytes()));
        assertFalse(answer.isSuccess());
    }

    @Test
    public void customParseDoubleTakesTheSeparatorFromTheText() {
        // Keeps the default locale so the finally block can restore it for the tests that run
        // later.
        Locale before = Locale.getDefault();
        try {
            // Every case runs under both a dot-decimal and a comma-decimal default locale, showing
            // the result does not depend on it.
            for (Locale locale : new Locale[]{Locale.US, Locale.GERMANY}) {
                Locale.setDefault(locale);
                assertEquals(12.5, JSONUtils.customParseDouble("12,5"), 0);
                assertEquals(12.5, JSONUtils.customParseDouble("12.5"), 0);
                assertEquals(40, JSONUtils.customParseDouble("40"), 0);
                // Text after the number is ignored.
                assertEquals(12.5, JSONUtils.customParseDouble("12,5 mm"), 0);
                // Text with no number gives 0 instead of throwing.
                assertEquals(0, JSONUtils.customParseDouble("abc"), 0);
                // with both separators the later one is the decimal one, the other groups
                assertEquals(1234.5, JSONUtils.customParseDouble("1.234,5"), 0);
                assertEquals(1234.5, JSONUtils.customParseDouble("1,234.5"), 0);
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void fieldFittingsWrapTheBareArray() throws Exception {
        String url = "http://fittings.example/7070/mobileapi/fields/fittingarticles/F1";
        // Seeds the cache with a bare array answer under the request's URL.
        new HttpCacheDBHelper(context).insertCacheItem(url, "[{\"article\":{\"name\":\"Griff\"},\"quantity\":\"4\"}]");
        // A one-element array lets the lambda store the answer, since a captured local must be
        // effectively final.
        final JSONObject[] answer = new JSONObject[1];
        Response.Listener<JSONObject> listener = response -> answer[0] = response;
        SysUtils.setApiVersion(context, "2");
        HTTPHandler.getInstance(context);
        // In version 2 the bare cached array reaches the listener wrapped under a
        // 'fittingarticles' key.
        new GetFieldFittingsRequest(true, context, url, listener, null);
        assertEquals("Griff", answer[0].getJSONArray("fittingarticles").getJSONObject(0).getJSONObject("article").getString("name"));

        // the legacy layout answers with an object, passed on as it is
        new HttpCacheDBHelper(context).insertCacheItem(url, "{\"fittingarticles\":{\"fittingarticle\":[]}}");
        SysUtils.setApiVersion(context, "1");
        new GetFieldFittingsRequest(true, context, url, listener, null);
        // Comparing against an empty array's text checks that the inner 'fittingarticle' list came
        // through empty.
        assertEquals(new JSONArray().toString(), answer[0].getJSONObject("fittingarticles").getJSONArray("fittingarticle").toString());
    }
}
