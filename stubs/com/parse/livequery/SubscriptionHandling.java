// Stand-in for Parse LiveQuery's SubscriptionHandling. A poller thread GETs
// <api.base>/livequery/events?className=C&after=SEQ every 500 ms and remembers which objects meet the query's
// equality constraints (dotted keys read nested values). It hands no event that exists when it starts; after that,
// a create that matches is CREATE, an update is ENTER, UPDATE or LEAVE as the object starts, goes on or stops
// matching, and a delete of a matching object is DELETE, each as the registered ParseObject subclass, to the
// handlers on the main thread. No polling without api.base.
package com.parse.livequery;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.parse.LiveQueryAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {
    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    private final ParseQuery<T> query;
    private final List<HandleEventsCallback<T>> callbacks = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    SubscriptionHandling(ParseQuery<T> query) {
        this.query = query;
    }

    public void handleEvents(HandleEventsCallback<T> callback) {
        callbacks.add(callback);
    }

    public void handleEvent(Event event, HandleEventCallback<T> callback) {
        callbacks.add((q, e, object) -> {
            if (e == event) callback.onEvent(q, object);
        });
    }

    void start() {
        String base = System.getProperty("api.base");
        if (base == null) return;
        String className = query.getClassName();
        Map<String, Object> constraints = LiveQueryAccess.constraints(query);
        running = true;
        Thread poller = new Thread(() -> {
            long after = 0;
            boolean first = true;
            Set<String> matched = new HashSet<>();
            while (running) {
                try {
                    URL url = new URL(base + "/livequery/events?className=" + URLEncoder.encode(className, "UTF-8") + "&after=" + after);
                    JSONArray events = new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        if (event.getLong("seq") <= after) continue;
                        after = event.getLong("seq");
                        String op = event.getString("op"), id = event.getJSONObject("object").optString("objectId");
                        boolean was = matched.contains(id), now = !"delete".equals(op) && matches(event.getJSONObject("object"), constraints);
                        if (now) matched.add(id); else matched.remove(id);
                        Event type = "create".equals(op) ? (now ? Event.CREATE : null) : "delete".equals(op) ? (was ? Event.DELETE : null)
                                : was ? (now ? Event.UPDATE : Event.LEAVE) : (now ? Event.ENTER : null);
                        if (!first && running && type != null) deliver(type, event);
                    }
                    first = false;
                } catch (Exception e) {
                    Log.w("ParseLiveQuery", "poll failed", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        poller.setDaemon(true);
        poller.start();
    }

    void stop() {
        running = false;
    }

    private static boolean matches(JSONObject object, Map<String, Object> constraints) {
        for (Map.Entry<String, Object> c : constraints.entrySet()) {
            // Constraints whose value is a map, such as comparison or containment operators, are
            // skipped and so count as met, unlike a LiveQuery server, which evaluates every
            // constraint of the query.
            if (c.getValue() instanceof Map) continue;
            Object value = object;
            for (String part : c.getKey().split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            // Values are compared as strings, so a stored number 1 meets a constraint of "1",
            // which a LiveQuery server would not match; a missing key becomes "null".
            if (!String.valueOf(c.getValue()).equals(String.valueOf(value))) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Event type, JSONObject event) throws Exception {
        JSONObject fields = event.getJSONObject("object");
        T object = (T) ParseObject.create(event.optString("className", query.getClassName()));
        object.setObjectId(fields.optString("objectId", null));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"objectId".equals(key) && !fields.isNull(key)) object.put(key, fields.get(key));
        }
        main.post(() -> {
            if (!running) return;
            for (HandleEventsCallback<T> callback : callbacks) callback.onEvents(query, type, object);
        });
    }
}
