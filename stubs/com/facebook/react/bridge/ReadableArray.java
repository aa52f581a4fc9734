// Stand-in for React Native's ReadableArray, a Java list.
package com.facebook.react.bridge;

import java.util.*;

public class ReadableArray extends ArrayList<Object> {
    public ReadableArray(List<Object> list) {
        super(list);
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }
}
