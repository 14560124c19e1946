// Backend replacement (a stand-in server): subscriptions, payments (a billing stand-in), live breaks, chat and sale items.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.*;

/**
 * Keeps an in-memory imitation of the grading app's subscription, saved-card, card-setup, payment,
 * live-break, chat and sale-item services, with all state in static collections that reset
 * empties. handle checks each request's method and route in turn and returns null when no route
 * matches. Subscription and item payments are accepted or declined by the paymentsPaid flag, and
 * only after the amount matches the price and the payment method belongs to the caller. Successful
 * purchases and changes to breaks, chat and items are announced through event.
 */
final class Market {
    private static final String[][] PLANS = {{"sub_low", "9.99", "10"}, {"sub_med", "19.99", "25"}, {"sub_high", "39.99", "60"}};
    private static final String PLANS_ID = hex(12);

    static final Map<String, String> setupSecrets = new HashMap<>();
    static final Map<String, JsonObject> methods = new LinkedHashMap<>(), breaks = new LinkedHashMap<>(), items = new LinkedHashMap<>();
    static final List<JsonObject> chats = new ArrayList<>();

    private Market() {}

    static void reset() { setupSecrets.clear(); methods.clear(); breaks.clear(); items.clear(); chats.clear(); }

    static Resp handle(Req r) {
        if (r.is("GET", "api.gradingapp.example/subscription/details")) {
            User u = user(r);
            List<JsonObject> plans = new ArrayList<>();
            for (String[] p : PLANS)
                plans.add(o("_id", p[0], "price", p[1], "duration", "monthly", "cardsInPlan", p[2], "cards", Integer.parseInt(p[2]),
                        "detail", p[2] + " card assessments per month"));
            return ok("data", o("activePlan", o("subId", u.subId, "cardsLeft", String.valueOf(u.cardsLeft)),
                    "subscription", o("_id", PLANS_ID, "plans", plans)));
        }
        if (r.is("GET", "api.gradingapp.example/user/user-subscription")) {
            User u = user(r);
            return ok("data", o("subId", u.subId, "cardsLeft", String.valueOf(u.cardsLeft)));
        }
        if (r.is("POST", "api.gradingapp.example/pay/for-subscription")) {
            User u = user(r);
            String[] plan = null;
            for (String[] p : PLANS) if (p[0].equals(r.s("subscriptionId"))) plan = p;
            if (plan == null) throw fail(400, 400, "Unknown subscription plan");
            method(u, r.need("paymentMethod"));
            if (Math.abs(amount(r) - Double.parseDouble(plan[1])) > 0.005) throw fail(400, 400, "The amount does not match the plan price");
            if (!paymentsPaid) throw fail(402, 402, "Your card was declined.");
            u.subId = plan[0];
            u.cardsLeft += Integer.parseInt(plan[2]);
            return ok("message", "Subscription activated", "data", o("cardsUpdated", Integer.parseInt(plan[2])));
        }
        if (r.is("GET", "api.gradingapp.example/payment/save-card-client-secret")) {
            User u = user(r);
            String secret = "seti_" + hex(12) + "_secret_" + hex(12);
            setupSecrets.put(secret, u.id);
            return ok("data", o("clientSecret", secret));
        }
        if (r.is("GET", "api.cardgrading.example/payment/saved-cards")) {
            User u = user(r);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject m : methods.values()) if (("cus_" + u.id).equals(str(m, "customer"))) mine.add(m);
            return ok("data", o("cards", mine));
        }
        if (r.is("POST", "api.cardgrading.example/payment/update-card")) {
            JsonObject m = method(user(r), r.need("cardId"));
            JsonObject card = m.getAsJsonObject("card"), bill = m.getAsJsonObject("billing_details");
            int month = r.num("expMonth", card.get("exp_month").getAsInt()), year = r.num("expYear", card.get("exp_year").getAsInt());
            String err = expiryError(month, year);
            if (err != null) throw fail(400, 400, err);
            card.addProperty("exp_month", month);
            card.addProperty("exp_year", year < 100 ? 2000 + year : year);
            if (r.s("fullName") != null) bill.addProperty("name", r.s("fullName"));
            bill.add("address", o("line1", r.s("address_line1"), "line2", r.s("address_line2"), "city", r.s("address_city"),
                    "state", r.s("address_state"), "postal_code", r.s("address_zip"), "country", r.s("address_country")));
            return ok("message", "Card updated");
        }
        if (r.is("DELETE", "api.cardgrading.example/payment/delete-card")) {
            methods.remove(str(method(user(r), r.q.getOrDefault("card", "")), "id"));
            return ok("message", "Card deleted");
        }
        // Stripe confirms a SetupIntent at a path that carries the intent's id. This stub instead
        // finds the intent through the client secret sent in the body, takes the raw card number,
        // expiry and CVC, and checks them only locally, with a Luhn sum, digit patterns and the
        // expiry rules in expiryError.
        if (r.is("POST", "api.stripe.com/v1/setup_intents/confirm")) return confirmSetup(r);
        // Unlike Stripe, this confirmation involves no intent id and no amount. The result depends
        // only on the paymentsPaid flag and on whether the given payment method id is stored.
        if (r.is("POST", "api.stripe.com/v1/payment_intents/confirm")) {
            if (!paymentsPaid) return new Resp(o("status", "requires_payment_method", "error", "Your card was declined."));
            if (!methods.containsKey(String.valueOf(r.s("paymentMethodId")))) return new Resp(o("status", "failed", "error", "No such payment method"));
            return new Resp(o("status", "succeeded", "paymentIntentId", "pi_" + hex(12)));
        }
        if (r.is("POST", "items.gradingapp.example/api")) {
            User u = user(r);
            if (!"payment".equals(r.s("action"))) throw fail(400, 400, "Unknown action");
            JsonObject it = items.get(r.need("objectId"));
            if (it == null) throw fail(404, 404, "Sale item not found");
            if (!it.get("available").getAsBoolean()) throw fail(409, 409, "This item has already been sold");
            method(u, r.need("paymentMethod"));
            if (Math.abs(amount(r) - it.get("price").getAsLong() / 100.0) > 0.005) throw fail(400, 400, "The amount does not match the item price");
            if (!paymentsPaid) throw fail(402, 402, "Your card was declined.");
            it.addProperty("buyerId", u.id);
            it.addProperty("soldDate", now());
            it.addProperty("available", false);
            it.addProperty("updatedAt", now());
            event("update", "SaleItem", it);
            JsonObject b = breaks.get(str(it.getAsJsonObject("liveBreak"), "objectId"));
            if (b != null && !b.get("soldItems").getAsBoolean()) {
                b.addProperty("soldItems", true);
                b.addProperty("updatedAt", now());
                event("update", "LiveBreak", b);
            }
            return ok("message", "Payment successful", "data", new JsonObject());
        }
        if (r.is("POST", "ingest/*/start") || r.is("POST", "ingest/*/stop")) {
            String key = r.p.get(0);
            for (JsonObject b : breaks.values()) if (key.equals(str(b, "streamKey"))) { setLive(b, r.route.endsWith("/start")); return ok(); }
            throw fail(404, 404, "Unknown stream key");
        }
        if (r.is("POST", "breaks.example/api")) return breaks(user(r), r);
        return null;
    }

    private static double amount(Req r) {
        JsonElement e = r.json().get("amount");
        try {
            return e.getAsDouble();
        } catch (RuntimeException x) {
            throw fail(400, 400, "amount is required");
        }
    }

    private static JsonObject method(User u, String id) {
        JsonObject m = methods.get(id);
        if (m == null || !("cus_" + u.id).equals(str(m, "customer"))) throw fail(404, 404, "Payment method not found");
        return m;
    }

    private static String expiryError(int month, int year) {
        int y = year < 100 ? 2000 + year : year, now = Year.now().getValue(), nowMonth = LocalDate.now().getMonthValue();
        if (month < 1 || month > 12 || y > now + 50) return "Your card's expiration date is incorrect.";
        if (y < now || (y == now && month < nowMonth)) return "Your card has expired.";
        return null;
    }

    private static Resp confirmSetup(Req r) {
        String uid = setupSecrets.get(String.valueOf(r.s("clientSecret")));
        String number = String.valueOf(r.s("number")).replaceAll("[\\s-]", ""), cvc = String.valueOf(r.s("cvc"));
        String err = null;
        int month = 0, year = 0;
        try {
            month = Integer.parseInt(String.valueOf(r.s("expMonth")));
            year = Integer.parseInt(String.valueOf(r.s("expYear")));
        } catch (NumberFormatException e) {
            err = "Your card's expiration date is incorrect.";
        }
        if (uid == null || users.get(uid) == null) err = "No such setup intent";
        else if (!number.matches("\\d{12,19}") || !luhn(number)) err = "Your card number is incorrect.";
        else if (err == null) err = expiryError(month, year);
        if (err == null && !cvc.matches("\\d{3,4}")) err = "Your card's security code is incorrect.";
        if (err != null) return new Resp(o("status", "failed", "error", err));
        setupSecrets.remove(r.s("clientSecret"));
        String brand = number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "mastercard"
                : number.matches("3[47].*") ? "amex" : number.matches("6(011|5).*") ? "discover" : "unknown";
        String id = "pm_" + hex(12);
        // Several card fields are fixed here: the country is always US, funding is always credit,
        // the CVC check always passes, and livemode is always false. Stripe derives these from the
        // card and its actual checks.
        methods.put(id, o("id", id, "object", "payment_method", "type", "card", "livemode", false, "created", System.currentTimeMillis() / 1000,
                "customer", "cus_" + uid,
                "card", o("brand", brand, "country", "US", "exp_month", month, "exp_year", year < 100 ? 2000 + year : year,
                        "fingerprint", sha256(number).substring(0, 16), "funding", "credit", "last4", number.substring(number.length() - 4),
                        "three_d_secure_usage", o("supported", true),
                        "checks", o("cvc_check", "pass"), "networks", o("available", List.of(brand), "preferred", null)),
                "billing_details", o("name", r.s("name"))));
        return new Resp(o("status", "succeeded", "paymentMethodId", id));
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // ---- live breaks (a streaming service stand-in), chat and sale items ----

    static void setLive(JsonObject b, boolean live) {
        b.addProperty("isLive", live);
        b.add(live ? "startTime" : "stopTime", o("__type", "Date", "iso", now()));
        b.addProperty("updatedAt", now());
        event("update", "LiveBreak", b);
    }

    private static JsonObject ownBreak(User u, String id) {
        JsonObject b = breaks.get(id);
        if (b == null) throw fail(404, 404, "Live break not found");
        if (!u.id.equals(str(b, "userId"))) throw fail(403, 403, "This break belongs to another seller");
        return b;
    }

    private static JsonObject ownItem(User u, String id) {
        JsonObject it = items.get(id);
        if (it == null || !u.id.equals(str(it, "sellerId"))) throw fail(404, 404, "Sale item not found");
        if (!it.get("available").getAsBoolean()) throw fail(409, 409, "This item has already been sold");
        return it;
    }

    private static long price(Req r) {
        try {
            long p = Long.parseLong(r.need("price"));
            if (p > 0) return p;
        } catch (NumberFormatException ignored) {
        }
        throw fail(400, 400, "Please enter a valid price");
    }

    private static JsonObject pointer(String id) { return o("__type", "Pointer", "className", "LiveBreak", "objectId", id); }

    private static Resp breaks(User u, Req r) {
        String action = r.need("action");
        String t = now();
        switch (action) {
            case "create_live_break": {
                String id = objectId();
                JsonObject b = o("objectId", id, "title", r.need("title"), "startDate", r.json().has("startDate") ? r.json().get("startDate").getAsLong() : 0,
                        "isLive", false, "soldItems", false, "userId", u.id, "sellerId", displayName(u), "sellerImageUrl", u.profilePicture,
                        "ingestServer", "rtmps://ingest.breaks.example:443/app/", "streamKey", "sk_" + hex(16),
                        "playbackUrl", "https://playback.breaks.example/" + id + "/index.m3u8", "arn", "arn:breaks:channel/" + id,
                        "createdAt", t, "updatedAt", t);
                breaks.put(id, b);
                event("create", "LiveBreak", b);
                return ok("message", "Live break created", "data", b);
            }
            case "update_live_break": {
                JsonObject b = ownBreak(u, r.need("liveBreakId"));
                if (r.s("title") != null) b.addProperty("title", r.need("title"));
                if (r.json().has("startDate")) b.addProperty("startDate", r.json().get("startDate").getAsLong());
                b.addProperty("updatedAt", t);
                if (r.json().has("isLive") && r.json().get("isLive").getAsBoolean() != b.get("isLive").getAsBoolean())
                    setLive(b, r.json().get("isLive").getAsBoolean());
                else event("update", "LiveBreak", b);
                return ok("message", "Live break updated", "data", b);
            }
            case "get_live_breaks": {
                List<JsonObject> all = new ArrayList<>(breaks.values());
                all.sort(Comparator.comparing((JsonObject b) -> !b.get("isLive").getAsBoolean()).thenComparingLong(b -> b.get("startDate").getAsLong()));
                return ok("data", Cards.page(all, String.valueOf(r.num("pageSize", 100)), String.valueOf(r.num("pageNumber", 1))));
            }
            case "get_saved_user_break": {
                String uid = r.s("userId") != null ? r.s("userId") : u.id;
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject b : breaks.values()) if (uid.equals(str(b, "userId"))) mine.add(0, b);
                return ok("data", mine);
            }
            case "get_chat_messages": {
                String id = r.need("liveBreakId");
                if (!breaks.containsKey(id)) throw fail(404, 404, "Live break not found");
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject c : chats) if (id.equals(str(c, "liveBreakId"))) all.add(0, c);
                return ok("data", Cards.page(all, String.valueOf(r.num("pageSize", 5)), String.valueOf(r.num("pageNumber", 1))));
            }
            case "send_chat_message": {
                String id = r.need("liveBreakId"), text = r.need("chatMessage");
                if (!breaks.containsKey(id)) throw fail(404, 404, "Live break not found");
                if (text.length() > 500) throw fail(400, 400, "The message is too long");
                JsonObject c = o("objectId", objectId(), "chatMessage", text, "date", System.currentTimeMillis(), "liveBreakId", id,
                        "liveBreak", pointer(id), "userId", u.id, "userName", displayName(u), "userImageUrl", u.profilePicture,
                        "createdAt", t, "updatedAt", t);
                chats.add(c);
                event("create", "ChatMessage", c);
                return ok("message", "Message sent");
            }
            case "get_break_sale_items": {
                String id = r.need("liveBreakId");
                if (!breaks.containsKey(id)) throw fail(404, 404, "Live break not found");
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject it : items.values()) if (id.equals(str(it.getAsJsonObject("liveBreak"), "objectId"))) all.add(it);
                return ok("data", Cards.page(all, String.valueOf(r.num("pageSize", 100)), String.valueOf(r.num("pageNumber", 1))));
            }
            case "create_sale_item": {
                JsonObject b = ownBreak(u, r.need("liveBreakId"));
                String id = objectId();
                JsonObject it = o("objectId", id, "itemName", r.need("itemName"), "price", price(r), "sellerId", u.id, "available", true,
                        "listedDate", t, "createdAt", t, "updatedAt", t, "liveBreak", pointer(str(b, "objectId")));
                items.put(id, it);
                event("create", "SaleItem", it);
                return ok("message", "Item added");
            }
            case "update_sale_item": {
                JsonObject it = ownItem(u, r.need("liveBreakId"));
                if (r.s("itemName") != null) it.addProperty("itemName", r.need("itemName"));
                if (r.s("price") != null) it.addProperty("price", price(r));
                it.addProperty("updatedAt", t);
                event("update", "SaleItem", it);
                return ok("message", "Item updated");
            }
            case "delete_sale_item": {
                JsonObject it = ownItem(u, r.need("liveBreakId"));
                items.remove(str(it, "objectId"));
                event("delete", "SaleItem", it);
                return ok("message", "Item deleted");
            }
            default:
                throw fail(400, 400, "Unknown action: " + action);
        }
    }
}
