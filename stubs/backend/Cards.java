// Backend replacement (a stand-in server): cards, image grading, collections and market pricing.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import static backend.BackendServer.*;

final class Cards {
    static final Map<String, JsonObject> cards = new LinkedHashMap<>();
    static final Map<String, List<String>> graded = new HashMap<>(), collections = new HashMap<>();
    static final Map<String, Job> jobs = new HashMap<>();

    static final class Job {
        JsonObject o;
        String uid;
        long created;
        int polls;
        List<JsonObject> sales;
    }

    private Cards() {}

    static void reset() { cards.clear(); graded.clear(); collections.clear(); jobs.clear(); }

    static void forget(String uid) {
        cards.values().removeIf(c -> uid.equals(str(c, "user")));
        graded.remove(uid);
        collections.remove(uid);
    }

    static Resp handle(Req r) {
        if (r.is("POST", "api.cardapp.example/sports-card/v1/add-front")) return attach(user(r), null, "front", r.need("cardFront"));
        if (r.is("POST", "api.cardapp.example/sports-card/v1/update-front/*")) return attach(user(r), r.p.get(0), "front", r.need("cardFront"));
        if (r.is("POST", "api.cardapp.example/sports-card/v1/add-update-back/*")) return attach(user(r), r.p.get(0), "back", r.need("cardBack"));
        if (r.is("POST", "api.cardgrading.example/sports-card/add-front")) {
            User u = user(r);
            return attach(u, null, "front", store("cardFront", u, r.part("cardFront"), ".jpg"));
        }
        if (r.is("POST", "api.cardgrading.example/sports-card/update-front/*")) {
            User u = user(r);
            own(u, r.p.get(0));
            return attach(u, r.p.get(0), "front", store("cardFront", u, r.part("cardFront"), ".jpg"));
        }
        if (r.is("POST", "api.cardgrading.example/sports-card/add-update-back/*")) {
            User u = user(r);
            own(u, r.p.get(0));
            return attach(u, r.p.get(0), "back", store("cardBack", u, r.part("cardBack"), ".jpg"));
        }
        if (r.is("POST", "api.cardgrading.example/sports-card/add-update-video/*")) {
            User u = user(r);
            own(u, r.p.get(0));
            return attach(u, r.p.get(0), "video", store("cardVideo", u, r.part("cardVideo"), ".mp4"));
        }
        if (r.is("POST", "api.cardgrading.example/sports-card/add-card-data/*")) {
            JsonObject c = own(user(r), r.p.get(0));
            JsonObject b = r.json();
            if (b.has("year")) {
                int y = r.num("year", 0);
                if (y < 1800 || y > 2100) throw fail(400, 400, "Please enter a valid year");
                c.addProperty("year", String.valueOf(y));
            }
            for (String k : new String[]{"brand", "cardNumber", "serialNo", "modelNo", "cardType"}) if (r.s(k) != null) c.addProperty(k, r.s(k).trim());
            if (b.has("playerNames")) {
                if (!b.get("playerNames").isJsonArray()) throw fail(400, 400, "playerNames must be a list");
                c.add("playerNames", b.get("playerNames"));
            }
            c.addProperty("updatedAt", now());
            return ok("message", "Card details saved", "data", o("card", c));
        }
        if (r.is("GET", "api.cardgrading.example/sports-card/pending-payment-cards/*/*")) {
            List<JsonObject> all = list(user(r).id, "pending_payment");
            return ok("data", o("numCards", all.size(), "cards", page(all, r.p.get(0), r.p.get(1))));
        }
        if (r.is("GET", "api.cardgrading.example/sports-card/pending-grading-cards/*/*")) {
            List<JsonObject> all = list(user(r).id, "pending_grading");
            return ok("data", o("numCards", all.size(), "cards", page(all, r.p.get(0), r.p.get(1))));
        }
        if (r.is("GET", "api.cardgrading.example/sports-card/graded-cards/*/*")) {
            User u = user(r);
            return ok("data", o("cards", page(ordered(u.id, graded), r.p.get(0), r.p.get(1))));
        }
        if (r.is("GET", "api.cardgrading.example/sports-card/card-details/*")) {
            User u = user(r);
            return ok("data", view(u.id, own(u, r.p.get(0))));
        }
        if (r.is("POST", "api.cardgrading.example/card-grading/fetch")) {
            User u = user(r);
            return ok("data", view(u.id, own(u, r.need("cardId"))));
        }
        if (r.is("GET", "api.cardgrading.example/sports-card/card-fac-report/*")) {
            user(r);
            JsonObject c = cards.get(r.p.get(0));
            if (c == null || !"graded".equals(str(c, "status"))) throw fail(404, 404, "Card not found");
            User owner = users.get(str(c, "user"));
            return ok("data", o("card", view(str(c, "user"), c), "user", owner == null ? null : publicUser(owner)));
        }
        if (r.is("PUT", "api.cardgrading.example/sports-card/move-graded-card/*")) {
            User u = user(r);
            move(graded.get(u.id), r.p.get(0), r.num("toIndex", -1));
            return ok("message", "Card moved");
        }
        if (r.is("DELETE", "api.cardgrading.example/sports-card/delete-card/*")) {
            User u = user(r);
            own(u, r.p.get(0));
            cards.remove(r.p.get(0));
            for (Map<String, List<String>> m : List.of(graded, collections)) if (m.containsKey(u.id)) m.get(u.id).remove(r.p.get(0));
            return ok("message", "Card deleted");
        }
        if (r.is("POST", "api.cardgrading.example/pay/v1/for-pending-cards")) return grade(user(r), r.need("cardId"));

        if (r.is("POST", "api.cardgrader.example/collection/add")) {
            User u = user(r);
            JsonObject c = own(u, r.need("cardId"));
            if (!"graded".equals(str(c, "status"))) throw fail(400, 400, "Only graded cards can be added to a collection");
            List<String> col = collections.computeIfAbsent(u.id, k -> new ArrayList<>());
            if (col.contains(str(c, "id"))) throw fail(409, 409, "This card is already in your collection");
            col.add(0, str(c, "id"));
            return ok("message", "Card added to your collection");
        }
        if (r.is("GET", "api.cardgrader.example/collection/cards/*/*")) {
            User u = user(r);
            return ok("data", o("cards", page(ordered(u.id, collections), r.p.get(0), r.p.get(1))));
        }
        if (r.is("DELETE", "api.cardgrader.example/collection/delete")) {
            User u = user(r);
            List<String> col = collections.get(u.id);
            if (col == null || !col.remove(r.q.getOrDefault("cardId", ""))) throw fail(404, 404, "Card not found in your collection");
            return ok("message", "Card removed from your collection");
        }
        if (r.is("PUT", "api.cardgrader.example/collection/move-collection-card/*")) {
            User u = user(r);
            move(collections.get(u.id), r.p.get(0), r.num("toIndex", -1));
            return ok("message", "Card moved");
        }

        if (r.is("POST", "api.gradingapp.example/api/v1/job/create")) return createJob(user(r), r);
        if (r.is("POST", "api.gradingapp.example/api/v1/job/status")) {
            Job j = job(user(r), r);
            j.polls++;
            if (ready(j) && j.o.get("statusPriceDataFetch").getAsInt() == 0) {
                // Each poll reports at most one more finished fetch: the grade data first, then the prices.
                boolean grading = j.o.get("statusGradingDataFetch").getAsInt() == 0;
                j.o.addProperty(grading ? "statusGradingDataFetch" : "statusPriceDataFetch", 1);
                j.o.addProperty(grading ? "timeElapsedGradingDataFetch" : "timeElapsedPricingDataFetch", System.currentTimeMillis() - j.created);
                j.o.addProperty("updatedAt", now());
            }
            return ok("data", j.o);
        }
        if (r.is("POST", "api.gradingapp.example/api/v1/cards/get")) {
            Job j = job(user(r), r);
            int per = r.num("perPage", 20), pg = r.num("page", 1);
            if (per < 1 || pg < 1) throw fail(400, 400, "page and perPage must be positive");
            List<JsonObject> all = ready(j) ? j.sales : List.of();
            return ok("data", o("currentPage", pg, "totalRecords", all.size(), "totalPages", (all.size() + per - 1) / per,
                    "cards", page(all, String.valueOf(per), String.valueOf(pg))));
        }
        if (r.is("POST", "api.gradingapp.example/api/v1/cards/get-grade-analytics")) {
            Job j = job(user(r), r);
            JsonElement f = r.json().get("filters");
            String grader = f != null && f.isJsonObject() ? str(f.getAsJsonObject(), "gradeData.grader") : null;
            TreeMap<Double, double[]> byGrade = new TreeMap<>(Comparator.reverseOrder());
            String name = null;
            for (JsonObject s : ready(j) ? j.sales : List.<JsonObject>of()) {
                JsonObject gd = s.getAsJsonObject("gradeData");
                if (grader != null && !sameGrader(grader, str(gd, "grader"))) continue;
                name = str(gd, "grader");
                double[] acc = byGrade.computeIfAbsent(gd.get("grade").getAsDouble(), k -> new double[2]);
                acc[0] += s.getAsJsonObject("sellingStatus").get("currentPrice").getAsDouble();
                acc[1]++;
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<Double, double[]> e : byGrade.entrySet())
                out.add(o("avgValue", round2(e.getValue()[0] / e.getValue()[1]), "_id", o("grade", e.getKey(), "grader", grader != null ? grader : name)));
            return ok("data", out);
        }
        if (r.is("POST", "api.gradingapp.example/api/v1/cards/get-price-analytics")) {
            Job j = job(user(r), r);
            String period = r.need("period");
            boolean daily = period.equals("daily");
            if (!daily && !period.equals("monthly")) throw fail(400, 400, "period must be daily or monthly");
            long from = daily ? System.currentTimeMillis() - 30L * 86_400_000L
                    : YearMonth.now(ZoneOffset.UTC).minusMonths(11).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            TreeMap<String, double[]> groups = new TreeMap<>(Comparator.reverseOrder());
            for (JsonObject s : ready(j) ? j.sales : List.<JsonObject>of()) {
                String end = str(s.getAsJsonObject("listingInfo"), "endTime");
                if (Instant.parse(end).toEpochMilli() < from) continue;
                double[] acc = groups.computeIfAbsent(daily ? end.substring(0, 10) : end.substring(0, 7), k -> new double[2]);
                acc[0] += s.getAsJsonObject("sellingStatus").get("currentPrice").getAsDouble();
                acc[1]++;
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, double[]> e : groups.entrySet()) {
                String key = e.getKey();
                out.add(o("_id", daily ? key : String.valueOf(Integer.parseInt(key.substring(5))),
                        "date", daily ? key + "T00:00:00.000Z" : key + "-01T00:00:00.000Z",
                        "avgValue", round2(e.getValue()[0] / e.getValue()[1])));
            }
            return ok("data", out);
        }
        return null;
    }

    // ---- cards ----

    private static JsonObject own(User u, String id) {
        JsonObject c = cards.get(id);
        if (c == null || !u.id.equals(str(c, "user"))) throw fail(404, 404, "Card not found");
        return c;
    }

    private static JsonObject editable(User u, String id) {
        JsonObject c = own(u, id);
        if ("graded".equals(str(c, "status"))) throw fail(409, 409, "This card has already been graded");
        return c;
    }

    private static Resp attach(User u, String id, String field, String key) {
        if (!files.containsKey(key)) throw fail(400, 400, "No uploaded file found for " + key);
        JsonObject c;
        if (id == null) {
            String t = now();
            c = o("id", hex(12), "status", "pending_payment", "user", u.id, "isCompleted", false, "createdAt", t);
            cards.put(str(c, "id"), c);
        } else c = editable(u, id);
        c.addProperty(field, key);
        c.addProperty("updatedAt", now());
        return ok("message", "Card updated", "data", o("card", c));
    }

    private static List<JsonObject> list(String uid, String status) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : cards.values()) if (uid.equals(str(c, "user")) && status.equals(str(c, "status"))) out.add(0, c);
        return out;
    }

    private static List<JsonObject> ordered(String uid, Map<String, List<String>> order) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : order.getOrDefault(uid, List.of())) out.add(view(uid, cards.get(id)));
        return out;
    }

    static JsonObject view(String uid, JsonObject c) {
        JsonObject v = c.deepCopy();
        v.addProperty("inCollection", collections.getOrDefault(uid, List.of()).contains(str(c, "id")));
        boolean listed = false;
        for (JsonObject d : drafts.values()) listed |= str(c, "gradedImage") != null && d.toString().contains(str(c, "gradedImage"));
        v.addProperty("inListing", listed);
        return v;
    }

    static JsonArray page(List<JsonObject> all, String size, String page) {
        int n, p;
        try {
            n = Integer.parseInt(size);
            p = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            throw fail(400, 400, "Page size and number must be numbers");
        }
        if (n < 1 || p < 1) throw fail(400, 400, "Page size and number must be positive");
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * n; i < Math.min(all.size(), p * n); i++) out.add(all.get(i));
        return out;
    }

    private static void move(List<String> order, String id, int to) {
        if (order == null || !order.contains(id)) throw fail(404, 404, "Card not found");
        if (to < 0 || to >= order.size()) throw fail(400, 400, "toIndex is out of range");
        order.remove(id);
        order.add(to, id);
    }

    // ---- grading ----

    private static Resp grade(User u, String cardId) {
        JsonObject c = editable(u, cardId);
        String front = str(c, "front");
        if (front == null) throw fail(422, 323, "Please capture the front of the card first");
        if (u.cardsLeft <= 0 || u.subId.isEmpty()) throw fail(402, 402, "You have no cards left in your plan. Please choose a subscription.");
        Scan s = Scan.of(files.get(front));
        if (s == null) throw fail(422, 323, "The card image could not be read, please capture it again");
        String back = str(c, "back");
        Scan sb = back == null ? null : Scan.of(files.get(back));
        c.addProperty("thumbnail", put("thumbnail/" + cardId + ".png", s.crop(160)));
        c.addProperty("updatedAt", now());
        if (!s.usable) {
            c.addProperty("status", "pending_grading");
            c.add("grading", o("overallGrade", "NA", "surface", o("success", false)));
            return ok("message", "The image is too blurry or the card could not be found, please capture it again", "data", c);
        }
        double[] cen = s.centering();
        double[] cor = s.corners(), edg = s.edges();
        double surf = s.surface();
        if (sb != null && sb.usable) surf = Math.min(surf, sb.surface());
        double cg = Math.min(cen[2], cen[3]), cog = min(cor), eg = min(edg);
        double overall = half(Math.min((cg + cog + eg + surf) / 4, Math.min(Math.min(cg, cog), Math.min(eg, surf)) + 1));
        String defect = put("surfaceDefect/" + cardId + ".png", s.defects());
        c.add("grading", o("overallGrade", fmt(overall),
                "centering", o("letter_grade", fmt(cg), "left/right", Math.round(cen[0]) + "/" + Math.round(100 - cen[0]),
                        "top/bottom", Math.round(cen[1]) + "/" + Math.round(100 - cen[1])),
                "corners", o("corner_grade", fmt(cog), "top_left", fmt(cor[0]), "top_right", fmt(cor[1]), "bottom_left", fmt(cor[2]), "bottom_right", fmt(cor[3])),
                "edges", o("edge_grade", fmt(eg), "left", fmt(edg[0]), "right", fmt(edg[1]), "top", fmt(edg[2]), "bottom", fmt(edg[3])),
                "surface", o("success", true, "surface_grade", fmt(half(surf)), "surface_defect_img", MEDIA + defect)));
        c.add("gradingComps", o("PSA", fmt(Math.floor(overall)), "BGS", fmt(overall), "SGC", fmt(overall)));
        c.addProperty("gradedImage", MEDIA + put("gradedImage/" + cardId + ".png", s.framed(overall)));
        c.addProperty("status", "graded");
        c.addProperty("isCompleted", true);
        graded.computeIfAbsent(u.id, k -> new ArrayList<>()).add(0, cardId);
        u.cardsLeft--;
        return ok("message", "Card graded", "data", view(u.id, c));
    }

    private static String put(String key, BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(key, out.toByteArray());
        return key;
    }

    static double half(double g) { return Math.max(1, Math.min(10, Math.round(g * 2) / 2.0)); }

    static String fmt(double g) { return g == Math.floor(g) ? String.valueOf((int) g) : String.valueOf(g); }

    private static double min(double[] a) { return Arrays.stream(a).min().orElse(1); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** Measures a card photo: the card's outer edges, its printed frame, corners, edge straightness and surface specks. */
    static final class Scan {
        BufferedImage img;
        float[][] g;
        int w, h, left, right, top, bottom;
        boolean usable;

        static Scan of(byte[] bytes) {
            BufferedImage src;
            try {
                src = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException | RuntimeException e) {
                src = null;
            }
            if (src == null || src.getWidth() < 64 || src.getHeight() < 64) return null;
            Scan s = new Scan();
            double k = Math.min(1, 600.0 / Math.max(src.getWidth(), src.getHeight()));
            s.w = (int) Math.round(src.getWidth() * k);
            s.h = (int) Math.round(src.getHeight() * k);
            s.img = new BufferedImage(s.w, s.h, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = s.img.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(src, 0, 0, s.w, s.h, null);
            gr.dispose();
            s.g = new float[s.h][s.w];
            double sum = 0, sq = 0;
            for (int y = 0; y < s.h; y++)
                for (int x = 0; x < s.w; x++) {
                    int p = s.img.getRGB(x, y);
                    float v = (float) (0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255));
                    s.g[y][x] = v;
                    sum += v;
                    sq += v * v;
                }
            double n = (double) s.w * s.h, std = Math.sqrt(Math.max(0, sq / n - (sum / n) * (sum / n)));
            double ls = 0, lq = 0;
            for (int y = 1; y < s.h - 1; y++)
                for (int x = 1; x < s.w - 1; x++) {
                    double l = s.g[y - 1][x] + s.g[y + 1][x] + s.g[y][x - 1] + s.g[y][x + 1] - 4 * s.g[y][x];
                    ls += l;
                    lq += l * l;
                }
            double m = (double) (s.w - 2) * (s.h - 2), sharpness = lq / m - (ls / m) * (ls / m);
            boolean found = s.findEdges();
            s.usable = found && std >= 8 && sharpness >= 10;
            return s;
        }

        private float[] colProfile(int x0, int x1, int y0, int y1) {
            float[] p = new float[w];
            for (int x = Math.max(1, x0); x < Math.min(w - 1, x1); x++) {
                float a = 0;
                for (int y = y0; y < y1; y++) a += Math.abs(g[y][x + 1] - g[y][x - 1]);
                p[x] = a / Math.max(1, y1 - y0);
            }
            return p;
        }

        private float[] rowProfile(int y0, int y1, int x0, int x1) {
            float[] p = new float[h];
            for (int y = Math.max(1, y0); y < Math.min(h - 1, y1); y++) {
                float a = 0;
                for (int x = x0; x < x1; x++) a += Math.abs(g[y + 1][x] - g[y - 1][x]);
                p[y] = a / Math.max(1, x1 - x0);
            }
            return p;
        }

        private static int peak(float[] p, int from, int to) {
            int best = -1;
            for (int i = Math.max(0, from); i < Math.min(p.length, to); i++) if (best < 0 || p[i] > p[best]) best = i;
            return best;
        }

        /** The outermost strong edge: the first position from the image border reaching half the strongest one, then its local top. */
        private static int outer(float[] p, int from, int to, boolean fromStart) {
            float half = p[peak(p, from, to)] / 2;
            for (int k = 0; k < to - from; k++) {
                int i = fromStart ? from + k : to - 1 - k;
                if (p[i] >= half) return fromStart ? peak(p, i, i + 3) : peak(p, i - 2, i + 1);
            }
            return peak(p, from, to);
        }

        private static double mean(float[] p) { double s = 0; for (float v : p) s += v; return s / p.length; }

        private boolean findEdges() {
            float[] cp = colProfile(1, w - 1, 0, h), rp = rowProfile(1, h - 1, 0, w);
            left = outer(cp, 1, w / 2, true);
            right = outer(cp, w / 2, w - 1, false);
            top = outer(rp, 1, h / 2, true);
            bottom = outer(rp, h / 2, h - 1, false);
            double mc = mean(cp), mr = mean(rp);
            return right - left > w / 4 && bottom - top > h / 4
                    && Math.min(cp[left], cp[right]) > 3 * mc && Math.min(rp[top], rp[bottom]) > 3 * mr;
        }

        /** {left share %, top share %, left/right grade, top/bottom grade}. */
        double[] centering() {
            int cw = right - left, ch = bottom - top;
            float[] cp = colProfile(left + 3, right - 2, top + ch / 10, bottom - ch / 10);
            float[] rp = rowProfile(top + 3, bottom - 2, left + cw / 10, right - cw / 10);
            int il = peak(cp, left + 3, left + cw / 4), ir = peak(cp, right - cw / 4, right - 2);
            int it = peak(rp, top + 3, top + ch / 4), ib = peak(rp, bottom - ch / 4, bottom - 2);
            float[] outerC = colProfile(1, w - 1, top, bottom), outerR = rowProfile(1, h - 1, left, right);
            boolean frame = Math.min(cp[il], cp[ir]) > 0.2 * Math.min(outerC[left], outerC[right])
                    && Math.min(rp[it], rp[ib]) > 0.2 * Math.min(outerR[top], outerR[bottom]);
            double lb = frame ? il - left : left, rb = frame ? right - ir : w - 1 - right;
            double tb = frame ? it - top : top, bb = frame ? bottom - ib : h - 1 - bottom;
            double lr = 100 * lb / Math.max(1, lb + rb), tbs = 100 * tb / Math.max(1, tb + bb);
            return new double[]{lr, tbs, half(10 - (Math.max(lr, 100 - lr) - 55) / 5), half(10 - (Math.max(tbs, 100 - tbs) - 55) / 5)};
        }

        private double avg(int x0, int y0, int x1, int y1) {
            double s = 0;
            int n = 0;
            for (int y = Math.max(0, y0); y < Math.min(h, y1); y++)
                for (int x = Math.max(0, x0); x < Math.min(w, x1); x++) { s += g[y][x]; n++; }
            return n == 0 ? Double.NaN : s / n;
        }

        /** Share of each corner patch that looks like card rather than background: top_left, top_right, bottom_left, bottom_right. */
        double[] corners() {
            int k = Math.max(4, (int) (0.06 * Math.min(right - left, bottom - top)));
            int[][] c = {{left, top, 1, 1}, {right, top, -1, 1}, {left, bottom, 1, -1}, {right, bottom, -1, -1}};
            double[] out = new double[4];
            for (int i = 0; i < 4; i++) {
                int cx = c[i][0], cy = c[i][1], dx = c[i][2], dy = c[i][3];
                double card = (box(cx + dx * k, cy, dx, dy, k) + box(cx, cy + dy * k, dx, dy, k)) / 2;
                double bg = box(cx - dx * (k + 3), cy - dy * (k + 3), dx, dy, k);
                if (Double.isNaN(bg)) bg = box(cx - dx * (k + 3), cy + dy * k, dx, dy, k);
                int good = 0, n = 0;
                for (int j = 1; j < k; j++)
                    for (int m = 1; m < k; m++) {
                        int x = cx + dx * m, y = cy + dy * j;
                        if (x < 0 || y < 0 || x >= w || y >= h) continue;
                        n++;
                        if (Double.isNaN(bg) || Math.abs(g[y][x] - card) <= Math.abs(g[y][x] - bg)) good++;
                    }
                out[i] = half(10 - (1 - (double) good / Math.max(1, n)) * 45);
            }
            return out;
        }

        private double box(int x, int y, int dx, int dy, int k) {
            int x0 = dx > 0 ? x : x - k + 1, y0 = dy > 0 ? y : y - k + 1;
            return avg(x0, y0, x0 + k, y0 + k);
        }

        /** Straightness and continuity of each edge: left, right, top, bottom. */
        double[] edges() {
            int k = Math.max(4, (int) (0.06 * Math.min(right - left, bottom - top)));
            return new double[]{edge(left, top + k, bottom - k, true), edge(right, top + k, bottom - k, true),
                    edge(top, left + k, right - k, false), edge(bottom, left + k, right - k, false)};
        }

        private double edge(int at, int from, int to, boolean vertical) {
            int n = Math.max(1, to - from);
            double[] pos = new double[n], str = new double[n];
            for (int i = 0; i < n; i++) {
                int t = from + i;
                double best = -1;
                for (int d = -3; d <= 3; d++) {
                    int a = at + d;
                    if (a < 1 || a >= (vertical ? w : h) - 1) continue;
                    double gr = vertical ? Math.abs(g[t][a + 1] - g[t][a - 1]) : Math.abs(g[a + 1][t] - g[a - 1][t]);
                    if (gr > best) { best = gr; pos[i] = a; }
                }
                str[i] = best;
            }
            double mi = (n - 1) / 2.0, mp = Arrays.stream(pos).average().orElse(0), cov = 0, var = 0;
            for (int i = 0; i < n; i++) { cov += (i - mi) * (pos[i] - mp); var += (i - mi) * (i - mi); }
            double slope = var == 0 ? 0 : cov / var, res = 0;
            for (int i = 0; i < n; i++) { double e = pos[i] - (mp + slope * (i - mi)); res += e * e; }
            double[] sorted = str.clone();
            Arrays.sort(sorted);
            double med = sorted[n / 2];
            int weak = 0;
            for (double v : str) if (v < 0.5 * med) weak++;
            return half(10 - Math.sqrt(res / n) * 2 - 20.0 * weak / n);
        }

        private boolean speck(int x, int y) {
            float[] v = new float[9];
            int i = 0;
            for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++) v[i++] = g[y + yy][x + xx];
            Arrays.sort(v);
            return Math.abs(g[y][x] - v[4]) > 35;
        }

        /** Share of isolated specks and thin scratches inside the card (a 3x3 median removes them, printed edges survive it). */
        double surface() {
            int k = Math.max(4, (int) (0.06 * Math.min(right - left, bottom - top))), bad = 0, n = 0;
            for (int y = top + k; y < bottom - k; y++) for (int x = left + k; x < right - k; x++) { n++; if (speck(x, y)) bad++; }
            return 10 - 400.0 * bad / Math.max(1, n);
        }

        BufferedImage defects() {
            BufferedImage out = crop(0);
            int k = Math.max(4, (int) (0.06 * Math.min(right - left, bottom - top)));
            for (int y = top + k; y < bottom - k; y++)
                for (int x = left + k; x < right - k; x++) if (speck(x, y)) out.setRGB(x - left, y - top, 0xFF0000);
            return out;
        }

        /** The card region (the whole image if no card was found), scaled to the given width (0 keeps the size). */
        BufferedImage crop(int width) {
            int x0 = usable ? left : 0, y0 = usable ? top : 0, cw = usable ? right - left + 1 : w, ch = usable ? bottom - top + 1 : h;
            int tw = width > 0 ? width : cw, th = Math.max(1, (int) Math.round((double) ch * tw / cw));
            BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = out.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(img, 0, 0, tw, th, x0, y0, x0 + cw, y0 + ch, null);
            gr.dispose();
            return out;
        }

        BufferedImage framed(double grade) {
            BufferedImage c = crop(0), out = new BufferedImage(c.getWidth() + 24, c.getHeight() + 24, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = out.createGraphics();
            gr.setColor(grade >= 9 ? new Color(0x2E7D32) : grade >= 7 ? new Color(0xF9A825) : grade >= 5 ? new Color(0xEF6C00) : new Color(0xC62828));
            gr.fillRect(0, 0, out.getWidth(), out.getHeight());
            gr.drawImage(c, 12, 12, null);
            gr.dispose();
            return out;
        }
    }

    // ---- pricing (a market data stand-in) ----

    private static Resp createJob(User u, Req r) {
        JsonObject b = r.json();
        String brand = r.s("brand");
        JsonElement players = b.get("playerNames");
        if ((brand == null || brand.isBlank()) && (players == null || !players.isJsonArray() || players.getAsJsonArray().isEmpty()))
            throw fail(400, 400, "brand or playerNames is required");
        Job j = new Job();
        j.uid = u.id;
        j.created = System.currentTimeMillis();
        String t = now();
        j.o = o("_id", hex(12), "brand", brand, "modelNo", r.s("modelNo"), "cardNumber", r.s("cardNumber"), "year", r.num("year", 0),
                "playerNames", players != null && players.isJsonArray() ? players : new JsonArray(), "cardType", r.s("cardType"),
                "statusGradingDataFetch", 0, "statusPriceDataFetch", 0, "timeElapsedGradingDataFetch", 0, "timeElapsedPricingDataFetch", 0,
                "createdAt", t, "updatedAt", t, "__v", 0);
        j.sales = sales(j);
        jobs.put(str(j.o, "_id"), j);
        return ok("message", "Job created", "data", j.o);
    }

    private static Job job(User u, Req r) {
        Job j = jobs.get(r.need("jobId"));
        if (j == null || !j.uid.equals(u.id)) throw fail(404, 404, "Job not found");
        return j;
    }

    /** The market data is fetched jobReadyMillis after the job is created, or by its second status poll. */
    private static boolean ready(Job j) { return j.polls > 1 || System.currentTimeMillis() - j.created >= BackendServer.jobReadyMillis; }

    private static boolean sameGrader(String asked, String g) {
        String a = asked.trim().toUpperCase();
        return a.equals(g) || (g.equals("BGS") && a.startsWith("BECKETT"));
    }

    /** Sold listings derived deterministically from the card's identity (brand, year, players, type, model, number). */
    private static List<JsonObject> sales(Job j) {
        JsonObject o = j.o;
        String id = (String.valueOf(str(o, "brand")) + "|" + o.get("year") + "|" + o.get("playerNames") + "|" + str(o, "cardType") + "|"
                + str(o, "modelNo") + "|" + str(o, "cardNumber")).toLowerCase();
        Random rnd = new Random(Long.parseUnsignedLong(sha256(id).substring(0, 15), 16));
        int year = o.get("year").getAsInt();
        double base = (3 + rnd.nextDouble() * 120) * (year > 0 && year < 1980 ? 4 : year > 0 && year < 2000 ? 2 : 1);
        double drift = (rnd.nextDouble() - 0.4) * 0.002;
        StringBuilder players = new StringBuilder();
        for (JsonElement p : o.getAsJsonArray("playerNames")) players.append(players.length() > 0 ? " / " : "").append(p.getAsString());
        String title = ((year > 0 ? year + " " : "") + (str(o, "brand") != null ? str(o, "brand") + " " : "") + players
                + (str(o, "cardNumber") != null ? " #" + str(o, "cardNumber") : "")).trim();
        String[] graders = {"PSA", "BGS", "SGC"};
        double top = year > 0 && year < 1980 ? 8 : 10; // old cards seldom survive in the top grades
        int n = 40 + rnd.nextInt(60);
        long day = 86_400_000L, created = j.created;
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String grader = graders[rnd.nextInt(3)];
            double grade = grader.equals("PSA") ? top - rnd.nextInt(5) : top - rnd.nextInt(9) * 0.5;
            int daysAgo = rnd.nextDouble() < 0.4 ? rnd.nextInt(30) : rnd.nextInt(365);
            double price = round2(base * Math.pow(1.6, grade - 8) * (1 + drift * (365 - daysAgo)) * (0.85 + 0.3 * rnd.nextDouble()));
            long end = created - daysAgo * day - rnd.nextInt(86_400) * 1000L;
            String itemId = String.valueOf(100_000_000_000L + (rnd.nextLong() & Long.MAX_VALUE) % 900_000_000_000L);
            boolean auction = rnd.nextBoolean();
            out.add(o("_id", Long.toHexString(rnd.nextLong() & Long.MAX_VALUE), "id", itemId, "itemId", itemId, "globalId", "EBAY-US",
                    "title", title + " " + grader + " " + fmt(grade), "location", "USA", "country", "US",
                    "viewItemURL", "https://www.ebay.com/itm/" + itemId, "autoPay", String.valueOf(!auction), "isMultiVariationListing", "false",
                    "topRatedListing", String.valueOf(rnd.nextInt(4) == 0), "returnsAccepted", String.valueOf(rnd.nextBoolean()),
                    "primaryCategory", o("categoryName", "Sports Trading Cards"),
                    "listingInfo", o("bestOfferEnabled", String.valueOf(!auction && rnd.nextBoolean()), "buyItNowAvailable", String.valueOf(!auction),
                            "startTime", iso(end - (auction ? 7 : 30) * day), "endTime", iso(end), "listingType", auction ? "Auction" : "FixedPrice",
                            "gift", "false", "watchCount", String.valueOf(rnd.nextInt(40))),
                    "sellerInfo", o("sellerUserName", "seller" + (1000 + rnd.nextInt(9000)), "feedbackScore", String.valueOf(rnd.nextInt(20000)),
                            "positiveFeedbackPercent", String.valueOf(95 + rnd.nextInt(50) / 10.0), "feedbackRatingStar", "Yellow",
                            "topRatedSeller", String.valueOf(rnd.nextInt(3) == 0)),
                    "sellingStatus", o("currentPrice", price, "convertedCurrentPrice", price, "sellingState", "EndedWithSales", "timeLeft", "PT0S"),
                    "shippingInfo", o("shippingServiceCost", o("__value__", String.format("%.2f", rnd.nextInt(3) * 2.5), "@currencyId", "USD"),
                            "shippingType", "Flat", "shipToLocations", "Worldwide", "expeditedShipping", "false",
                            "oneDayShippingAvailable", "false", "handlingTime", String.valueOf(1 + rnd.nextInt(3))),
                    "gradeData", o("grade", grade, "grader", grader), "jobId", str(o, "_id"), "__v", 0));
        }
        out.sort((a, b) -> str(b.getAsJsonObject("listingInfo"), "endTime").compareTo(str(a.getAsJsonObject("listingInfo"), "endTime")));
        return out;
    }
}
