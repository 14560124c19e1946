// Stand-in for the Parse LiveQuery client: each subscription polls <api.base>/livequery/events (see SubscriptionHandling).
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.Map;

public class ParseLiveQueryClient {
    private final Map<ParseQuery<?>, SubscriptionHandling<?>> subscriptions = new HashMap<>();

    public static class Factory {
        public static ParseLiveQueryClient getClient() { return new ParseLiveQueryClient(); }
    }

    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query);
        subscriptions.put(query, handling);
        handling.start();
        return handling;
    }

    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        // A query subscribed twice keeps only its newer handling here, while the Parse client's
        // unsubscribe ends every subscription of the query.
        SubscriptionHandling<?> handling = subscriptions.remove(query);
        if (handling != null) handling.stop();
    }
}
