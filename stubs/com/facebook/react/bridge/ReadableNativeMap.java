// Stand-in for React Native's ReadableNativeMap, a Java map.
package com.facebook.react.bridge;

import java.util.*;

/**
 * Unlike React Native's, this map is also writable.
 */
public class ReadableNativeMap extends HashMap<String, Object> implements WritableMap {
    public ReadableNativeMap(Map<String, Object> map) {
        super(map);
    }

    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(this);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }
}
