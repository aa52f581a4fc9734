// Stand-in for React Native's UIManager: views by tag on the activity, @ReactProps, commands.
package com.facebook.react.uimanager;

import android.view.*;

import com.facebook.react.bridge.*;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.*;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private final Map<Integer, ViewManager> mViewManagerOfTag = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        for (ViewManager viewManager : viewManagers) {
            mViewManagers.put(viewManager.getName(), viewManager);
        }
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) throws Exception {
        mViewManagerOfTag.put(tag, mViewManagers.get(className));
        View view = mViewManagerOfTag.get(tag).createViewInstance(new ThemedReactContext(getReactApplicationContext(), getCurrentActivity()));
        view.setId(tag);
        // The view is added straight to the activity's content, not under a root view as in React
        // Native.
        getCurrentActivity().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateView(tag, className, props);
    }

    @ReactMethod
    public void updateView(int tag, String className, ReadableMap props) throws Exception {
        ViewManager viewManager = mViewManagers.get(className);
        for (Map.Entry<String, Object> prop : ((ReadableNativeMap) props).toHashMap().entrySet()) {
            for (Method setter : viewManager.getClass().getMethods()) {
                ReactProp reactProp = setter.getAnnotation(ReactProp.class);
                if (reactProp != null && reactProp.name().equals(prop.getKey())) {
                    // ReactProp defaults are never applied here, whereas React Native uses them
                    // for null props.
                    setter.invoke(viewManager, getCurrentActivity().findViewById(tag), Arguments.fromJson(prop.getValue(), setter.getParameterTypes()[1]));
                }
            }
        }
    }

    @ReactMethod
    @SuppressWarnings("unchecked")
    public void dispatchViewManagerCommand(int tag, int commandId, ReadableArray args) {
        mViewManagerOfTag.get(tag).receiveCommand(getCurrentActivity().findViewById(tag), commandId, args);
    }
}
