// Stand-in for the app's mobile API server: the PDFs (calculation, bulk list, documents), computed from the data.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONObject;

/**
 * Builds PDFs with PDFBox on A4 pages. A Doc holds the open content stream and a y position
 * running down from 790 to 60, and it starts a new page when the next line would pass the bottom.
 * build opens the first page, lets the body write, closes the last stream and returns the saved
 * bytes. A negative column start right-aligns text at that x. Characters the Helvetica fonts
 * cannot encode become '?', and tabs become a space. The outputs are: a plain text note; a
 * calculation with each item's price breakdown; a bulk list that also totals each article's
 * fitting and material quantities, times the item quantity, over all items; and customer documents
 * (offer, confirmation, delivery note, invoice, credit note). Customer documents carry net, 19 %
 * VAT and gross totals. Delivery notes leave the prices blank. A credit note credits the first
 * discount's percentage of the gross total, or zero without discounts. Amounts use German number
 * formatting.
 */
final class Pdfs {
    private static final PDFont FONT = PDType1Font.HELVETICA;
    private static final PDFont BOLD = PDType1Font.HELVETICA_BOLD;
    private static final float LEFT = 50, RIGHT = 545, TOP = 790, BOTTOM = 60;
    /** Column starts; a negative value right-aligns the column at that x. */
    private static final float[] PRICED = {LEFT, 175, -330, -400, -475, -RIGHT};
    private static final double VAT = 19;
    private static final Map<String, String> TITLES = Map.of("offer", "Angebot", "confirm", "Auftragsbestätigung",
            "deliveries", "Lieferschein", "invoices", "Rechnung", "creditnote", "Gutschrift");

    private interface Body {
        void write(Doc d) throws IOException;
    }

    /** A4 pages written top to bottom, a new page whenever the next line would not fit. */
    private static final class Doc {
        final PDDocument pd = new PDDocument();
        PDPageContentStream cs;
        float y;

        void page() throws IOException {
            if (cs != null) {
                cs.close();
            }
            PDPage p = new PDPage(PDRectangle.A4);
            pd.addPage(p);
            cs = new PDPageContentStream(pd, p);
            y = TOP;
        }

        void need(float h) throws IOException {
            if (cs == null || y - h < BOTTOM) {
                page();
            }
        }

        void text(float x, float size, boolean bold, String s) throws IOException {
            PDFont f = bold ? BOLD : FONT;
            s = safe(f, s);
            if (x < 0) {
                x = -x - f.getStringWidth(s) / 1000 * size;
            }
            cs.beginText();
            cs.setFont(f, size);
            cs.newLineAtOffset(x, y);
            cs.showText(s);
            cs.endText();
        }

        /** A paragraph, wrapped at the page width. */
        void line(float size, boolean bold, String s) throws IOException {
            for (String l : wrap(s, bold ? BOLD : FONT, size, RIGHT - LEFT)) {
                need(size);
                text(LEFT, size, bold, l);
                y -= size * 1.45f;
            }
        }

        void row(float[] cols, boolean bold, String... cells) throws IOException {
            need(10);
            for (int i = 0; i < cells.length; i++) {
                text(cols[i], 9, bold, cells[i]);
            }
            y -= 13;
        }

        void gap(float h) {
            y -= h;
        }
    }

    private static byte[] build(Body body) {
        Doc d = new Doc();
        try (PDDocument pd = d.pd) {
            d.page();
            body.write(d);
            d.cs.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pd.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces what the standard font cannot show. */
    static String safe(PDFont f, String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            try {
                f.encode(String.valueOf(c));
                b.append(c);
            } catch (IOException | IllegalArgumentException e) {
                b.append(c == '\t' ? ' ' : '?');
            }
        }
        return b.toString();
    }

    static List<String> wrap(String text, PDFont f, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String w : para.split(" ")) {
                String next = cur.length() == 0 ? w : cur + " " + w;
                if (cur.length() > 0 && f.getStringWidth(safe(f, next)) / 1000 * size > width) {
                    lines.add(cur.toString());
                    cur = new StringBuilder(w);
                } else {
                    cur = new StringBuilder(next);
                }
            }
            lines.add(cur.toString());
        }
        return lines;
    }

    static String money(double v) {
        return String.format(Locale.GERMANY, "%,.2f €", v);
    }

    static String qty(double v) {
        return String.format(Locale.GERMANY, "%,.2f", v).replace(",00", "");
    }

    static String date(String s) {
        return ZonedDateTime.parse(s, Store.DATE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    static String size(JSONObject it) {
        JSONObject m = it.getJSONObject("measures");
        return m.getInt("width") + " × " + m.getInt("height");
    }

    // ---- the documents -----------------------------------------------------------------------

    /** A plain text page, for the PDF files of the seed. */
    static byte[] note(List<String> lines) {
        return build(d -> {
            d.line(14, true, lines.get(0));
            for (String l : lines.subList(1, lines.size())) {
                d.line(10, false, l);
            }
        });
    }

    /** Items with quantities, measures, how each price is made up, and the total. */
    static byte[] calculation(Store s, String title, List<JSONObject> items) {
        return build(d -> {
            d.line(16, true, "Kalkulation – " + title);
            d.line(9, false, "Stand: " + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
            d.gap(8);
            d.row(PRICED, true, "Position", "System", "Menge", "B × H mm", "Einzelpreis", "Gesamt");
            double total = 0;
            for (JSONObject it : items) {
                double unit = s.effectivePrice(it);
                total += unit * it.getInt("quantity");
                String sys = it.getString("system");
                d.row(PRICED, false, it.getString("name"), sys.length() > 22 ? sys.substring(0, 21) + "…" : sys,
                        String.valueOf(it.getInt("quantity")), size(it), money(unit), money(unit * it.getInt("quantity")));
                double sysPrice = s.catalogue("systems", sys).getDouble("price");
                d.row(PRICED, false, String.format(Locale.GERMANY, "   Fläche %.2f m² × %s = %s", s.area(it), money(sysPrice),
                        money(s.area(it) * sysPrice)));
                d.row(PRICED, false, "   Beschläge " + money(s.fittingsPrice(it)) + ", Zusatzmaterial "
                        + money(s.articlesPrice(Store.list(it, "materials"))));
                if (!it.optString("fixedprice").isBlank()) {
                    d.row(PRICED, false, "   Festpreis statt berechnet " + money(s.unitPrice(it)));
                }
            }
            totals(d, total);
        });
    }

    private static void totals(Doc d, double net) throws IOException {
        d.gap(6);
        d.row(PRICED, true, "Summe netto", "", "", "", "", money(net));
        d.row(PRICED, false, String.format(Locale.GERMANY, "zzgl. %.0f %% MwSt.", VAT), "", "", "", "", money(net * VAT / 100));
        d.row(PRICED, true, "Gesamtbetrag", "", "", "", "", money(net * (1 + VAT / 100)));
    }

    /** Items with their fields and fitting articles, the additional materials, and what is needed in all. */
    static byte[] bulklist(Store s, String title, List<JSONObject> items) {
        float[] cols = {LEFT, 90, 300, -RIGHT};
        return build(d -> {
            d.line(16, true, "Stückliste – " + title);
            Map<String, Integer> needed = new LinkedHashMap<>();
            for (JSONObject it : items) {
                int n = it.getInt("quantity");
                d.gap(6);
                d.line(11, true, it.getString("name") + " – " + n + " Stück, " + size(it) + " mm, " + it.getString("system"));
                for (JSONObject f : Store.list(it, "fields")) {
                    d.row(cols, false, "Feld", f.getString("name") + " (" + f.getString("opening") + ")",
                            Store.num(f.getDouble("width")) + " × " + Store.num(f.getDouble("height")) + " mm", "");
                    for (JSONObject u : Store.list(f, "fittings")) {
                        d.row(cols, false, "", "   " + u.getString("article"), u.getInt("quantity") + " je Element", (u.getInt("quantity") * n) + " Stück");
                        needed.merge(u.getString("article"), u.getInt("quantity") * n, Integer::sum);
                    }
                }
                for (JSONObject u : Store.list(it, "materials")) {
                    d.row(cols, false, "Material", u.getString("article"), u.getInt("quantity") + " je Element", (u.getInt("quantity") * n) + " Stück");
                    needed.merge(u.getString("article"), u.getInt("quantity") * n, Integer::sum);
                }
            }
            d.gap(10);
            d.line(11, true, "Gesamtbedarf");
            for (Map.Entry<String, Integer> e : needed.entrySet()) {
                d.row(cols, false, "", e.getKey(), "", e.getValue() + " Stück");
            }
        });
    }

    /** An offer, confirmation, delivery note, invoice or credit note for the project's customer and items. */
    static byte[] document(Store s, String kind, String name, JSONObject project, List<JSONObject> items) {
        JSONObject pc = project.getJSONObject("paymentcondition");
        List<JSONObject> discounts = Store.list(pc, "discounts");
        return build(d -> {
            JSONObject c = project.optJSONObject("customer");
            if (c != null) {
                String person = String.join(" ", c.optString("title"), c.optString("firstname"), c.optString("lastname")).trim();
                for (String l : new String[]{c.optString("company"), person.isEmpty() ? c.getString("name") : person}) {
                    if (!l.isBlank()) {
                        d.line(10, false, l);
                    }
                }
                JSONObject a = c.optJSONObject("address");
                if (a != null) {
                    d.line(10, false, a.optString("streetNr"));
                    d.line(10, false, a.optString("postalcode") + " " + a.optString("city"));
                }
            }
            d.gap(24);
            d.line(18, true, TITLES.get(kind));
            String when = kind.equals("deliveries") || kind.equals("invoices") ? project.getString("deliverydate")
                    : kind.equals("creditnote") ? project.getString("lastchanged") : project.getString("issuedate");
            d.line(10, false, "Nr. " + name.replaceAll("\\.pdf$", "") + "     Datum: " + date(when));
            JSONObject a = project.getJSONObject("address");
            d.line(10, false, "Bauvorhaben: " + project.getString("name") + ", " + a.optString("streetNr") + ", "
                    + a.optString("postalcode") + " " + a.optString("city"));
            d.gap(10);
            double net = 0;
            for (JSONObject it : items) {
                net += s.effectivePrice(it) * it.getInt("quantity");
            }
            double gross = net * (1 + VAT / 100);
            if (kind.equals("creditnote")) {
                double pct = discounts.isEmpty() ? 0 : discounts.get(0).getDouble("deduction");
                d.line(10, false, String.format(Locale.GERMANY, "Wir schreiben Ihnen %s %% Skonto auf den Gesamtbetrag von %s gut:",
                        Store.num(pct).replace('.', ','), money(gross)));
                d.gap(6);
                d.line(12, true, "Gutschrift: " + money(gross * pct / 100));
                return;
            }
            if (kind.equals("confirm")) {
                d.line(10, false, "Vielen Dank für Ihren Auftrag. Wir bestätigen die folgenden Positionen, Liefertermin "
                        + date(project.getString("deliverydate")) + ".");
                d.gap(6);
            }
            boolean priced = !kind.equals("deliveries");
            d.row(PRICED, true, "Position", "", "Menge", "B × H mm", priced ? "Einzelpreis" : "", priced ? "Gesamt" : "");
            for (JSONObject it : items) {
                double unit = s.effectivePrice(it);
                int n = it.getInt("quantity");
                d.row(PRICED, false, it.getString("name"), "", String.valueOf(n), size(it),
                        priced ? money(unit) : "", priced ? money(unit * n) : "");
                if (kind.equals("offer")) {
                    JSONObject t = it.getJSONObject("offertexts");
                    d.line(9, true, t.optString("shorttext"));
                    d.line(9, false, t.optString("longtext"));
                    d.gap(4);
                }
            }
            if (!priced) {
                d.gap(30);
                d.line(10, false, "Ware vollständig und unbeschädigt erhalten: ______________________");
                return;
            }
            totals(d, net);
            d.gap(10);
            StringBuilder terms = new StringBuilder("Zahlbar innerhalb von " + pc.getInt("paymenttarget") + " Tagen ohne Abzug.");
            for (JSONObject dis : discounts) {
                double pct = dis.getDouble("deduction");
                terms.append(String.format(Locale.GERMANY, " Bei Zahlung innerhalb von %d Tagen %s %% Skonto (%s).",
                        dis.getInt("days"), Store.num(pct).replace('.', ','), money(gross * pct / 100)));
            }
            d.line(9, false, terms.toString());
        });
    }

    static byte[] document(Store s, String kind, String name, JSONObject project) {
        return document(s, kind, name, project, Store.list(project, "items"));
    }
}
