// Stand-in for the app's mobile API server: the seed data held in memory, and the JSON answers built from it.
package stub;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    /** An answer other than 200, thrown where it is found and sent by the server. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    static final String[] CATALOGUES = {"systems", "Systeme", "templates", "Vorlagen", "openings", "Öffnungen", "articles", "Artikel"};
    static final String[] DOC_KINDS = {"offer", "confirm", "deliveries", "invoices", "creditnote"};

    final JSONObject seed;
    final JSONObject root;
    /** kind as in the hrefs (folders, projects, items, ...) to id to node. */
    final Map<String, Map<String, JSONObject>> index = new HashMap<>();
    final Map<String, byte[]> contents = new HashMap<>();
    /** "kind id" of a checked-out element to its token. */
    final Map<String, String> holds = new HashMap<>();

    Store(JSONObject seed) {
        this.seed = seed;
        JSONObject cat = seed.getJSONObject("catalogue");
        for (int i = 0; i < CATALOGUES.length; i += 2) {
            for (JSONObject o : list(cat, CATALOGUES[i])) {
                put(CATALOGUES[i], CATALOGUES[i + 1] + ":" + o.getString("name"), o);
            }
        }
        root = seed.getJSONObject("root");
        root.put("id", "");
        addFolder(root, root.getString("name"));
    }

    // ---- building the index -------------------------------------------------------------

    static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private void put(String kind, String id, JSONObject node) {
        node.put("id", id);
        index.computeIfAbsent(kind, k -> new HashMap<>()).put(id, node);
    }

    private void addFolder(JSONObject folder, String id) {
        for (JSONObject f : list(folder, "folders")) {
            put("folders", id + ":" + f.getString("name"), f);
            addFolder(f, f.getString("id"));
        }
        for (JSONObject p : list(folder, "projects")) {
            addProject(p, id + ":" + p.getString("name"));
        }
    }

    private void addProject(JSONObject p, String id) {
        put("projects", id, p);
        List<JSONObject> contacts = list(p, "additionalcontacts");
        for (String role : new String[]{"customer", "architect"}) {
            if (p.has(role)) {
                contacts.add(p.getJSONObject(role));
            }
        }
        for (JSONObject c : contacts) {
            c.put("id", id + ":" + c.getString("name"));
            c.put("href", "/mobileapi/contacts/" + c.getString("id"));
        }
        for (JSONObject f : list(p, "files")) {
            addFile(id, f, null);
        }
        for (JSONObject ds : list(p, "documentsets")) {
            put("documentsets", id + ":" + ds.getString("name"), ds);
            for (String kind : DOC_KINDS) {
                for (String name : docNames(ds, kind)) {
                    JSONObject doc = new JSONObject().put("name", name).put("kind", kind).put("project", id);
                    put("documentsetfiles", ds.getString("id") + ":" + name, doc);
                }
            }
        }
        for (JSONObject it : list(p, "items")) {
            addItem(id, it);
        }
    }

    static List<String> docNames(JSONObject ds, String kind) {
        List<String> names = new ArrayList<>();
        JSONArray a = ds.optJSONArray(kind);
        if (a != null) {
            a.forEach(n -> names.add(n.toString()));
        } else if (ds.has(kind)) {
            names.add(ds.getString(kind));
        }
        return names;
    }

    private void addItem(String projectId, JSONObject it) {
        String id = projectId + ":" + it.getString("name");
        put("items", id, it);
        for (JSONObject f : list(it, "fields")) {
            put("fields", id + ":" + f.getString("name"), f);
        }
        for (JSONObject f : list(it, "files")) {
            addFile(id, f, null);
        }
    }

    /** Adds a file under its parent; its content comes from the seed ("text", "pdf" lines) or is given. */
    private void addFile(String parentId, JSONObject f, byte[] content) {
        String id = parentId + ":" + f.getString("name");
        put("files", id, f);
        if (f.has("text")) {
            content = ((String) f.remove("text")).getBytes(StandardCharsets.UTF_8);
        } else if (f.has("pdf")) {
            List<String> lines = new ArrayList<>();
            ((JSONArray) f.remove("pdf")).forEach(l -> lines.add(l.toString()));
            content = Pdfs.note(lines);
        }
        contents.put(id, content == null ? new byte[0] : content);
        if (!f.has("contenttype")) {
            f.put("contenttype", contentType(f.getString("name")));
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    // ---- lookups ---------------------------------------------------------------------------

    JSONObject node(String kind, String id) {
        if (kind.equals("folders") && id.isEmpty()) {
            return root;
        }
        JSONObject n = index.getOrDefault(kind, Map.of()).get(id);
        if (n == null) {
            throw new Fail(404, "no " + kind + " '" + id + "'");
        }
        return n;
    }

    JSONObject catalogue(String kind, String name) {
        for (int i = 0; i < CATALOGUES.length; i += 2) {
            if (CATALOGUES[i].equals(kind)) {
                return node(kind, CATALOGUES[i + 1] + ":" + name);
            }
        }
        throw new Fail(404, kind);
    }

    static String parentId(String id) {
        int i = id.lastIndexOf(':');
        return i < 0 ? "" : id.substring(0, i);
    }

    JSONObject projectOf(JSONObject item) {
        return node("projects", parentId(item.getString("id")));
    }

    JSONObject user(String login) {
        for (JSONObject u : list(seed, "users")) {
            if (u.getString("name").equals(login)) {
                return u;
            }
        }
        return null;
    }

    String fullName(String login) {
        JSONObject u = user(login);
        return u == null ? login : u.optString("fullname", login);
    }

    // ---- answers ---------------------------------------------------------------------------

    static String href(String kind, String id) {
        return "/mobileapi/" + kind + "/" + id;
    }

    static JSONObject ref(String kind, JSONObject n) {
        JSONObject o = new JSONObject().put("id", n.getString("id")).put("href", href(kind, n.getString("id")))
                .put("name", n.getString("name"));
        if (n.has("description")) {
            o.put("description", n.getString("description"));
        }
        return o;
    }

    static JSONObject action(String name, String kind, String id) {
        return new JSONObject().put("id", name).put("name", name).put("href", "/mobileapi/" + kind + "/" + name + "/" + id);
    }

    JSONObject info(String login) {
        JSONObject s = seed.getJSONObject("server");
        return new JSONObject().put("version", s.getString("version")).put("user", new JSONObject().put("name", login))
                .put("dongle", new JSONObject().put("country", s.getString("country")))
                .put("build", s.getInt("build")).put("servicepack", s.getInt("servicepack"));
    }

    JSONObject folder(String id) {
        JSONObject f = node("folders", id);
        JSONArray folders = new JSONArray();
        JSONArray projects = new JSONArray();
        list(f, "folders").forEach(c -> folders.put(ref("folders", c)));
        list(f, "projects").forEach(c -> projects.put(ref("projects", c)));
        return new JSONObject().put("folders", folders).put("projects", projects);
    }

    private JSONObject author(String login) {
        return new JSONObject().put("name", fullName(login)).put("href", href("users", login));
    }

    JSONObject project(String id) {
        JSONObject p = node("projects", id);
        JSONObject o = ref("projects", p).put("state", new JSONObject().put("name", p.getString("state")))
                .put("createdby", author(p.getString("createdby"))).put("lastchangedby", author(p.getString("lastchangedby")));
        for (String k : new String[]{"created", "deliverydate", "issuedate", "lastchanged", "address", "customer", "architect"}) {
            o.putOpt(k, p.opt(k));
        }
        JSONObject pc = p.getJSONObject("paymentcondition");
        JSONObject cond = new JSONObject().put("paymenttarget", pc.getInt("paymenttarget"));
        List<JSONObject> discounts = list(pc, "discounts");
        for (int i = 0; i < discounts.size(); i++) {
            JSONObject d = discounts.get(i);
            cond.put("discount" + (i + 1), new JSONObject().put("days", String.valueOf(d.getInt("days")))
                    .put("deduction", num(d.getDouble("deduction"))));
        }
        o.put("paymentcondition", cond).putOpt("additionalcontacts", p.opt("additionalcontacts"));
        JSONArray files = new JSONArray();
        list(p, "files").forEach(f -> files.put(ref("files", f)));
        JSONArray sets = new JSONArray();
        list(p, "documentsets").forEach(d -> sets.put(ref("documentsets", d)));
        JSONArray items = new JSONArray();
        for (JSONObject it : list(p, "items")) {
            items.put(ref("items", it).put("quantity", it.getInt("quantity"))
                    .put("system", new JSONObject().put("name", it.getString("system")))
                    .put("uvalue", it.getString("uvalue")).put("coatings", coatings(it)));
        }
        return o.put("files", files).put("documentsets", sets).put("items", items)
                .put("actions", new JSONArray().put(action("bulklist", "projects", id)).put(action("calculation", "projects", id)));
    }

    private static JSONObject named(String name) {
        return new JSONObject().put("name", name);
    }

    static JSONObject coatings(JSONObject it) {
        JSONObject c = it.getJSONObject("coatings");
        JSONObject al = new JSONObject().put("colour", c.optString("colour"))
                .put("inner", new JSONObject().put("colour", named(c.optString("inner"))).put("surface", named(c.optString("innersurface"))))
                .put("outer", new JSONObject().put("colour", named(c.optString("outer"))).put("surface", named(c.optString("outersurface"))));
        if (c.has("middlesurface")) {
            al.put("middle", new JSONObject().put("surface", named(c.getString("middlesurface"))));
        }
        if (c.has("surface")) {
            al.put("surface", named(c.getString("surface")));
        }
        return new JSONObject().put("aluminium", al);
    }

    JSONObject item(String id) {
        JSONObject it = node("items", id);
        JSONObject m = it.getJSONObject("measures");
        JSONObject o = ref("items", it).put("quantity", String.valueOf(it.getInt("quantity")))
                .put("messagecount", String.valueOf(list(it, "messages").size()))
                .put("costing", new JSONObject().put("calculated", String.format(Locale.ROOT, "%.2f", unitPrice(it)))
                        .put("fixedprice", it.optString("fixedprice")))
                .put("lastchanged", it.getString("lastchanged"))
                .put("lastchangedby", named(fullName(it.getString("lastchangedby"))))
                .put("measures", new JSONObject().put("height", m.getInt("height")).put("width", m.getInt("width")))
                .put("offertexts", it.getJSONObject("offertexts"));
        if (it.has("gaps")) {
            JSONObject g = it.getJSONObject("gaps");
            JSONObject gaps = new JSONObject();
            g.keySet().forEach(k -> gaps.put(k, num(g.getDouble(k))));
            o.put("gapmeasures", gaps);
        }
        for (String k : new String[]{"securityclass", "typeofhandling", "uvalue"}) {
            o.putOpt(k, it.opt(k));
        }
        o.put("system", ref("systems", catalogue("systems", it.getString("system"))));
        if (it.has("template")) {
            o.put("template", ref("templates", catalogue("templates", it.getString("template"))));
        }
        JSONArray actions = new JSONArray();
        for (String a : new String[]{"messages", "bulklist", "calculation", "checkout", "offer", "revert"}) {
            actions.put(action(a, "items", id));
        }
        JSONArray fields = new JSONArray();
        list(it, "fields").forEach(f -> fields.put(ref("fields", f)));
        JSONArray files = new JSONArray();
        list(it, "files").forEach(f -> files.put(ref("files", f)));
        return o.put("actions", actions).put("coatings", coatings(it)).put("fields", fields).put("files", files)
                .put("additionalmaterials", articles(list(it, "materials")));
    }

    JSONArray articles(List<JSONObject> uses) {
        JSONArray a = new JSONArray();
        for (JSONObject u : uses) {
            a.put(new JSONObject().put("article", ref("articles", catalogue("articles", u.getString("article"))))
                    .put("quantity", String.valueOf(u.getInt("quantity"))));
        }
        return a;
    }

    JSONArray messages(String itemId) {
        JSONArray a = new JSONArray();
        list(node("items", itemId), "messages").forEach(m -> a.put(new JSONObject().put("topic", m.getString("topic")).put("text", m.getString("text"))));
        return a;
    }

    JSONObject field(String id) {
        JSONObject f = node("fields", id);
        return ref("fields", f)
                .put("actions", new JSONArray().put(action("fittingarticles", "fields", id)))
                .put("opening", ref("openings", catalogue("openings", f.getString("opening"))))
                .put("measures", new JSONObject().put("height", num(f.getDouble("height"))).put("width", num(f.getDouble("width"))));
    }

    JSONObject fileMeta(String kind, String id) {
        JSONObject f = node(kind, id);
        boolean doc = kind.equals("documentsetfiles");
        String type = doc ? "application/pdf" : f.getString("contenttype");
        String changed = doc ? node("projects", f.getString("project")).getString("lastchanged") : f.getString("lastchanged");
        return ref(kind, f).put("lastchanged", changed).put("size", String.valueOf(content(kind, id).length))
                .put("contenttype", type).put("encoding", type.startsWith("text/") ? "UTF-8" : "binary");
    }

    byte[] content(String kind, String id) {
        if (kind.equals("documentsetfiles")) {
            JSONObject d = node(kind, id);
            return Pdfs.document(this, d.getString("kind"), d.getString("name"), node("projects", d.getString("project")));
        }
        node(kind, id);
        return contents.get(id);
    }

    JSONObject documentSet(String id) {
        JSONObject ds = node("documentsets", id);
        JSONObject o = ref("documentsets", ds);
        for (String kind : DOC_KINDS) {
            JSONArray refs = new JSONArray();
            docNames(ds, kind).forEach(n -> refs.put(ref("documentsetfiles", node("documentsetfiles", id + ":" + n))));
            if (refs.length() > 0) {
                o.put(kind, kind.endsWith("s") ? refs : refs.get(0));
            }
        }
        return o;
    }

    // ---- prices ----------------------------------------------------------------------------

    double area(JSONObject it) {
        JSONObject m = it.getJSONObject("measures");
        return m.getDouble("width") * m.getDouble("height") / 1e6;
    }

    double articlesPrice(List<JSONObject> uses) {
        double sum = 0;
        for (JSONObject u : uses) {
            sum += u.getInt("quantity") * catalogue("articles", u.getString("article")).getDouble("price");
        }
        return sum;
    }

    double fittingsPrice(JSONObject it) {
        double sum = 0;
        for (JSONObject f : list(it, "fields")) {
            sum += articlesPrice(list(f, "fittings"));
        }
        return sum;
    }

    /** The calculated price of one piece: area times the system's price per m², fittings and materials. */
    double unitPrice(JSONObject it) {
        double p = area(it) * catalogue("systems", it.getString("system")).getDouble("price")
                + fittingsPrice(it) + articlesPrice(list(it, "materials"));
        return Math.round(p * 100) / 100.0;
    }

    /** The fixed price where one is set and readable ("1.234,50" or "1234.50"), else the calculated one. */
    double effectivePrice(JSONObject it) {
        String s = it.optString("fixedprice").trim();
        if (s.contains(",")) {
            s = s.replace(".", "").replace(',', '.');
        }
        try {
            return s.isEmpty() ? unitPrice(it) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return unitPrice(it);
        }
    }

    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    // ---- changes ---------------------------------------------------------------------------

    String checkout(String kind, String id) {
        node(kind, id);
        String key = kind + " " + id;
        if (holds.containsKey(key)) {
            throw new Fail(406, "checked out already");
        }
        String token = UUID.randomUUID().toString();
        holds.put(key, token);
        return token;
    }

    /** Releases a hold; a token other than the holder's is refused. */
    void release(String kind, String id, String token) {
        node(kind, id);
        String held = holds.get(kind + " " + id);
        if (held != null && !held.equals(token)) {
            throw new Fail(403, "wrong token");
        }
        holds.remove(kind + " " + id);
    }

    private void requireHold(String kind, String id, String token) {
        if (token == null || !token.equals(holds.get(kind + " " + id))) {
            throw new Fail(403, "not checked out with this token");
        }
    }

    private void touch(JSONObject n, String login) {
        n.put("lastchanged", ZonedDateTime.now(ZoneId.of("Europe/Berlin")).format(DATE));
        if (n.has("lastchangedby")) {
            n.put("lastchangedby", login);
        }
    }

    /** PUT of an item: quantity, measures (fields scale with them), gaps and fixed price. */
    JSONObject saveItem(String id, JSONObject body, String token, String login) {
        JSONObject it = node("items", id);
        requireHold("items", id, token);
        it.put("quantity", body.optInt("quantity", it.getInt("quantity")));
        JSONObject m = it.getJSONObject("measures");
        JSONObject bm = body.optJSONObject("measures", new JSONObject());
        for (String k : new String[]{"width", "height"}) {
            long v = Math.round(bm.optDouble(k, m.getDouble(k)));
            if (v > 0 && v != m.getLong(k)) {
                for (JSONObject f : list(it, "fields")) {
                    f.put(k, Math.round(f.getDouble(k) * v / m.getDouble(k)));
                }
                m.put(k, v);
            }
        }
        JSONObject bg = body.optJSONObject("gapmeasures");
        if (bg != null) {
            for (String k : new String[]{"gaptop", "gapbottom", "gapside", "holeheight", "holewidth"}) {
                double v = bg.optDouble(k);
                if (!Double.isNaN(v)) {
                    if (!it.has("gaps")) {
                        it.put("gaps", new JSONObject());
                    }
                    it.getJSONObject("gaps").put(k, v);
                }
            }
        }
        JSONObject costing = body.optJSONObject("costing");
        if (costing != null && costing.has("fixedprice")) {
            it.put("fixedprice", costing.optString("fixedprice"));
        }
        touch(it, login);
        touch(projectOf(it), login);
        holds.remove("items " + id);
        return item(id);
    }

    /** Copies an item under the name in the body into its project, right after the original. */
    JSONObject duplicate(String id, JSONObject body, String login) {
        JSONObject it = node("items", id);
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.contains(":") || name.contains("/")) {
            throw new Fail(400, "bad name");
        }
        JSONObject p = projectOf(it);
        String copyId = p.getString("id") + ":" + name;
        if (index.get("items").containsKey(copyId)) {
            throw new Fail(409, "an item of that name exists");
        }
        JSONObject copy = new JSONObject(it.toString()).put("name", name);
        addItem(p.getString("id"), copy);
        for (JSONObject f : list(copy, "files")) {
            contents.put(f.getString("id"), contents.get(id + ":" + f.getString("name")));
        }
        touch(copy, login);
        touch(p, login);
        JSONArray items = p.getJSONArray("items");
        JSONArray placed = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            placed.put(items.get(i));
            if (items.getJSONObject(i) == it) {
                placed.put(copy);
            }
        }
        p.put("items", placed);
        return item(copyId);
    }

    /** PUT of a file: stored under the project or item named by the id before its last ':'. */
    JSONObject putFile(String id, String contentType, byte[] content, String token, String login) {
        Map<String, JSONObject> files = index.get("files");
        JSONObject f = files.get(id);
        if (f != null) {
            requireHold("files", id, token);
            contents.put(id, content);
            holds.remove("files " + id);
        } else {
            String parentId = parentId(id);
            JSONObject parent = index.get("items").get(parentId);
            parent = parent != null ? parent : node("projects", parentId);
            f = new JSONObject().put("name", id.substring(parentId.length() + 1));
            if (!parent.has("files")) {
                parent.put("files", new JSONArray());
            }
            parent.getJSONArray("files").put(f);
            addFile(parentId, f, content);
        }
        if (contentType != null && !contentType.isBlank() && !contentType.startsWith("application/octet-stream")) {
            f.put("contenttype", contentType.split(";")[0].trim());
        }
        touch(f, login);
        return fileMeta("files", id);
    }
}
