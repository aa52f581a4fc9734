// Stand-in for React Native's RCTEventEmitter.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.*;

public interface RCTEventEmitter extends JavaScriptModule {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
