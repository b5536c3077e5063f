// Stand-in for the app's mobile API server: PNG pictures of the elements, drawn from their data.
package stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Renders a PNG of one stored element, with the width clamped to 8 to 2048 pixels. Items get an
 * outline whose height follows their height-to-width ratio, kept between 8 pixels and four times
 * the width, with one glass pane per field. Openings get a single square pane. Folders get a
 * folder shape with the name's first letter. Other kinds get a coloured rounded square labelled
 * with the file extension or the initial. Turn, tilt and slide symbols are drawn as lines from the
 * field or its catalogue opening. Labels are skipped where drawing text fails.
 */
final class Images {
    private static final Color FRAME = new Color(0x4a, 0x4f, 0x55);
    private static final Color GLASS = new Color(0xcf, 0xe6, 0xf5);
    private static final Map<String, Color> KIND_COLOURS = Map.of("folders", new Color(0xe0, 0xa8, 0x2e),
            "projects", new Color(0x2e, 0x6d, 0xb4), "files", new Color(0x6b, 0x8e, 0x23),
            "documentsetfiles", new Color(0xb4, 0x3c, 0x2e), "articles", new Color(0x7a, 0x5c, 0x9e));

    /** The element of that kind and id as a PNG, width pixels wide. */
    static byte[] png(Store s, String kind, String id, int width) {
        JSONObject n = s.node(kind, id);
        int w = Math.max(8, Math.min(width, 2048));
        BufferedImage img;
        if (kind.equals("items")) {
            img = item(s, n, w);
        } else {
            img = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(img);
            if (kind.equals("openings")) {
                window(g, s, 0, 0, w, w, w / 12f, List.of(n));
            } else if (kind.equals("folders")) {
                g.setColor(KIND_COLOURS.get(kind));
                g.fillRoundRect(w / 10, w / 5, w * 4 / 10, w / 5, w / 12, w / 12);
                g.fillRoundRect(w / 10, w * 3 / 10, w * 8 / 10, w * 55 / 100, w / 12, w / 12);
                label(g, initial(n), w / 2, w * 62 / 100, w * 3 / 10);
            } else {
                g.setColor(KIND_COLOURS.getOrDefault(kind, FRAME));
                g.fillRoundRect(w / 10, w / 10, w * 8 / 10, w * 8 / 10, w / 6, w / 6);
                String name = n.getString("name");
                boolean file = kind.endsWith("files") && name.contains(".");
                String text = file ? name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT) : initial(n);
                label(g, text, w / 2, w / 2, file ? w / 4 : w * 4 / 10);
            }
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static String initial(JSONObject n) {
        String name = n.getString("name").replaceAll("^[^\\p{L}\\p{N}]+", "");
        return name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.GERMAN);
    }

    /** Centred white text; left out where the machine has no fonts. */
    private static void label(Graphics2D g, String text, int cx, int cy, int size) {
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, size)));
            int tw = g.getFontMetrics().stringWidth(text);
            g.drawString(text, cx - tw / 2, cy + g.getFontMetrics().getAscent() * 2 / 5);
        } catch (Throwable e) {
            // no font available: the shape alone
        }
    }

    /** An item's outline in its width and height proportions, its fields side by side. */
    private static BufferedImage item(Store s, JSONObject it, int w) {
        JSONObject m = it.getJSONObject("measures");
        int h = (int) Math.max(8, Math.min(4L * w, Math.round(w * m.getDouble("height") / m.getDouble("width"))));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        List<JSONObject> fields = Store.list(it, "fields");
        window(g, s, 0, 0, w, h, Math.max(2f, (float) (70 * w / m.getDouble("width"))),
                fields.isEmpty() ? List.of(new JSONObject()) : fields);
        g.dispose();
        return img;
    }

    /** A frame with one glass pane per field, in the fields' width shares, and each opening's symbol. */
    private static void window(Graphics2D g, Store s, float x, float y, float w, float h, float frame, List<JSONObject> fields) {
        g.setColor(FRAME);
        g.fillRect((int) x, (int) y, (int) w, (int) h);
        double total = 0;
        for (JSONObject f : fields) {
            total += f.optDouble("width", 1);
        }
        float fx = x;
        for (JSONObject f : fields) {
            float fw = (float) (w * f.optDouble("width", 1) / total);
            float gx = fx + frame, gy = y + frame, gw = fw - 2 * frame, gh = h - 2 * frame;
            g.setColor(GLASS);
            g.fillRect(Math.round(gx), Math.round(gy), Math.round(gw), Math.round(gh));
            g.setColor(FRAME);
            g.setStroke(new BasicStroke(Math.max(1f, frame / 4)));
            JSONObject o = f.has("opening") ? s.catalogue("openings", f.getString("opening")) : f;
            String turn = o.optString("turn");
            if (!turn.isEmpty()) {
                float hinge = turn.equals("left") ? gx : gx + gw, handle = turn.equals("left") ? gx + gw : gx;
                line(g, handle, gy, hinge, gy + gh / 2);
                line(g, handle, gy + gh, hinge, gy + gh / 2);
            }
            if (o.optBoolean("tilt")) {
                line(g, gx, gy, gx + gw / 2, gy + gh);
                line(g, gx + gw, gy, gx + gw / 2, gy + gh);
            }
            String slide = o.optString("slide");
            if (!slide.isEmpty()) {
                float dir = slide.equals("left") ? -1 : 1, cx = gx + gw / 2, cy = gy + gh / 2, len = gw / 3;
                line(g, cx - dir * len, cy, cx + dir * len, cy);
                line(g, cx + dir * len, cy, cx + dir * len * 0.6f, cy - len * 0.3f);
                line(g, cx + dir * len, cy, cx + dir * len * 0.6f, cy + len * 0.3f);
            }
            fx += fw;
        }
    }

    private static void line(Graphics2D g, float x1, float y1, float x2, float y2) {
        g.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
    }
}
