// Part of the Parse LiveQuery stand-in: reads a query's where-constraints, which ParseQuery keeps package-private.
package com.parse;

import java.util.Map;

public final class LiveQueryAccess {
    public static Map<String, Object> constraints(ParseQuery<?> query) {
        return query.getBuilder().build().constraints();
    }
}
