// Stand-in for the app's mobile API server: HTTP on 127.0.0.1, path decoding, the login check and the routes.
package stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

public final class Server implements HttpHandler {
    record Reply(int status, String type, byte[] body) {
    }

    record Part(String name, String filename, String type, byte[] data) {
    }

    static final String PREFIX = "/7070/mobileapi/";
    static final Set<String> ACTIONS = Set.of("checkout", "revert", "duplicate", "messages", "calculation", "bulklist",
            "offer", "content", "fittingarticles", "trial");

    /** Held here so that the setting stays: PDFBox warns about every font substitution otherwise. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");
    private final Store store;
    private final byte[] privacyPolicy;

    Server(Store store, byte[] privacyPolicy) {
        this.store = store;
        this.privacyPolicy = privacyPolicy;
    }

    /** Arguments: the folder holding seed.json and privacy-policy.pdf (default "."), the port (default 80). */
    public static void main(String[] args) throws IOException {
        PDFBOX_LOG.setLevel(Level.SEVERE);
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        Store store = new Store(new JSONObject(Files.readString(dir.resolve("seed.json"))));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", new Server(store, Files.readAllBytes(dir.resolve("privacy-policy.pdf"))));
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        // decoded twice, as the gateway and the server behind it each do
        String full = decode(decode(raw, ISO_8859_1), UTF_8);
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                r = route(ex.getRequestMethod(), full, ex.getRequestHeaders(), body);
            }
        } catch (Store.Fail f) {
            r = json(f.status, new JSONObject().put("error", f.getMessage()));
        } catch (JSONException | IllegalArgumentException e) {
            r = json(400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, new JSONObject().put("error", String.valueOf(e)));
        }
        System.out.println(ex.getRequestMethod() + " " + full + " -> " + r.status());
        ex.getResponseHeaders().set("Content-Type", r.type());
        boolean empty = r.body().length == 0;
        ex.sendResponseHeaders(r.status(), empty ? -1 : r.body().length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body());
            }
        }
        ex.close();
    }

    /** Percent-decodes bytes (not '+'); the text is read as bytes of the given charset first. */
    static String decode(String s, Charset in) {
        byte[] b = s.getBytes(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(UTF_8);
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(UTF_8));
    }

    static Reply pdf(byte[] b) {
        return new Reply(200, "application/pdf", b);
    }

    private String login(Headers h) {
        String name = h.getFirst("SchueCalUsername");
        JSONObject user = name == null ? null : store.user(name);
        if (user == null || !user.getString("password").equals(h.getFirst("SchueCalPassword"))) {
            throw new Store.Fail(401, "wrong user or password");
        }
        return name;
    }

    Reply route(String method, String full, Headers headers, byte[] body) {
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        Map<String, String> query = new HashMap<>();
        for (String kv : (q < 0 ? "" : full.substring(q + 1)).split("&")) {
            String[] p = kv.split("=", 2);
            query.put(p[0], p.length > 1 ? p[1] : "");
        }
        if (path.equals("/privacy-policy.pdf") && method.equals("GET")) {
            return pdf(privacyPolicy);
        }
        if (!path.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new Store.Fail(404, "not here");
        }
        String user = login(headers);
        String rest = path.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String kind = slash < 0 ? rest : rest.substring(0, slash);
        String id = slash < 0 ? "" : rest.substring(slash + 1);
        String action = "";
        slash = id.indexOf('/');
        if (slash > 0 && ACTIONS.contains(id.substring(0, slash))) {
            action = "/" + id.substring(0, slash);
            id = id.substring(slash + 1);
        }
        String token = headers.getFirst("SchueCalToken");
        if (method.equals("GET") && action.isEmpty() && query.containsKey("size") && !id.isEmpty()) {
            return new Reply(200, "image/png", Images.png(store, kind, id, Integer.parseInt(query.get("size"))));
        }
        switch (method + " " + kind + action) {
            case "GET info":
                return json(200, store.info(user));
            case "GET folders":
                return json(200, store.folder(id));
            case "GET projects":
                return json(200, store.project(id));
            case "POST projects/calculation":
            case "POST projects/bulklist": {
                JSONObject p = store.node("projects", id);
                List<JSONObject> items = Store.list(p, "items");
                return pdf(action.equals("/bulklist") ? Pdfs.bulklist(store, p.getString("name"), items)
                        : Pdfs.calculation(store, p.getString("name"), items));
            }
            case "GET items":
                return json(200, store.item(id));
            case "PUT items":
                return json(200, store.saveItem(id, new JSONObject(new String(body, UTF_8)), token, user));
            case "POST items/messages":
                return json(200, store.messages(id));
            case "POST items/calculation":
            case "POST items/bulklist": {
                JSONObject it = store.node("items", id);
                String name = it.getString("name");
                return pdf(action.equals("/bulklist") ? Pdfs.bulklist(store, name, List.of(it))
                        : Pdfs.calculation(store, name, List.of(it)));
            }
            case "POST items/checkout":
            case "POST files/checkout":
                return json(200, new JSONObject().put("access", store.checkout(kind, id)));
            case "POST items/revert":
                store.release(kind, id, token);
                return new Reply(204, "application/json", new byte[0]);
            case "POST items/duplicate":
                return json(201, store.duplicate(id, new JSONObject(new String(body, UTF_8)), user));
            case "GET fields":
                return json(200, store.field(id));
            case "POST fields/fittingarticles":
                return json(200, store.articles(Store.list(store.node("fields", id), "fittings")));
            case "GET files":
            case "GET documentsetfiles":
                return json(200, store.fileMeta(kind, id));
            case "PUT files":
                return putFile(id, headers.getFirst("Content-Type"), body, token, user);
            case "POST files/content":
                return new Reply(200, store.node(kind, id).getString("contenttype"), store.content(kind, id));
            case "POST documentsetfiles/content":
                return pdf(store.content(kind, id));
            case "GET documentsets":
                return json(200, store.documentSet(id));
            case "GET contracts":
                if (id.equals("mobileapi")) {
                    return json(200, new JSONObject()); // no licence
                }
                break;
            case "POST contracts/trial":
                throw new Store.Fail(403, "no trial licence here");
            default:
                break;
        }
        throw new Store.Fail(404, "no route " + method + " " + path);
    }

    /** Multipart body: a part "metadata" (JSON: name, href, id, contenttype) and a part "content" (the bytes). */
    private Reply putFile(String id, String contentType, byte[] body, String token, String user) {
        Part meta = null, content = null;
        for (Part p : multipart(contentType, body)) {
            if (p.name().equals("metadata")) {
                meta = p;
            } else if (p.name().equals("content") && (content == null || content.filename() == null || p.filename() != null)) {
                content = p;
            }
        }
        if (content == null) {
            throw new Store.Fail(400, "no part 'content'");
        }
        JSONObject m = meta == null ? new JSONObject() : new JSONObject(new String(meta.data(), UTF_8));
        return json(201, store.putFile(id, m.optString("contenttype", content.type()), content.data(), token, user));
    }

    static List<Part> multipart(String contentType, byte[] body) {
        String ct = contentType == null ? "" : contentType;
        int at = ct.indexOf("boundary=");
        if (at < 0) {
            throw new Store.Fail(400, "not multipart");
        }
        String boundary = ct.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            String seg = new String(body, start, next - start, ISO_8859_1);
            int sep = seg.indexOf("\r\n\r\n");
            int skip = 4;
            if (sep < 0) {
                sep = seg.indexOf("\n\n");
                skip = 2;
            }
            if (sep >= 0) {
                String name = null, filename = null, type = null;
                for (String h : seg.substring(0, sep).split("\r?\n")) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = param(h, "name");
                        filename = param(h, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = h.substring(13).trim();
                    }
                }
                int end = next;
                end -= end > 1 && body[end - 2] == '\r' && body[end - 1] == '\n' ? 2 : body[end - 1] == '\n' ? 1 : 0;
                int from = start + sep + skip;
                byte[] data = new byte[Math.max(0, end - from)];
                System.arraycopy(body, from, data, 0, data.length);
                parts.add(new Part(name == null ? "" : name, filename, type, data));
            }
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                return kv[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
