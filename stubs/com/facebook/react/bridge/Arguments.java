// Stand-in for React Native's Arguments; fromJson converts JSON to a method's parameter type.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.*;

public class Arguments {
    public static WritableMap createMap() {
        return new ReadableNativeMap(new HashMap<>());
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        // Values go in unconverted; React Native's version turns nested bundles and arrays into
        // maps and arrays.
        for (String key : bundle.keySet()) {
            ((ReadableNativeMap) map).put(key, bundle.get(key));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Object fromJson(Object value, Class<?> type) {
        if (value instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && type == float.class) {
            return ((Number) value).floatValue();
        }
        if (value instanceof List) {
            return new ReadableArray((List<Object>) value);
        }
        if (value instanceof Map) {
            return new ReadableNativeMap((Map<String, Object>) value);
        }
        return value;
    }
}
