// Stand-in for React Native's ReactContext and bridge: calls @ReactMethods with JSON arguments
// and records every call made to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.*;

import com.google.gson.Gson;

import java.lang.reflect.*;
import java.util.*;

public class ReactContext extends ContextWrapper {
    public final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    /** Each call to JavaScript: "Module.method", then its arguments. */
    public List<List<Object>> jsCalls = new ArrayList<>();
    private final List<ActivityEventListener> mActivityEventListeners = new ArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        // Only records the activity; React Native's version also notifies lifecycle listeners.
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        // Listeners are kept in a list, so one added twice runs twice; React Native keeps a set.
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    // Nothing reaches JavaScript: the call is recorded and null returned.
                    List<Object> call = new ArrayList<>(Arrays.asList(args));
                    call.add(0, moduleInterface.getSimpleName() + "." + method.getName());
                    jsCalls.add(call);
                    return null;
                }));
    }

    /** Calls "Module.method" as JavaScript does; returns its Promise, or null when it takes none. */
    public Promise call(String moduleMethod, String jsonArguments) throws Throwable {
        String[] names = moduleMethod.split("\\.");
        List<?> arguments = new Gson().fromJson(jsonArguments, List.class);
        for (Method method : nativeModules.get(names[0]).getClass().getMethods()) {
            if (method.getName().equals(names[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                Promise promise = null;
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == Promise.class ? (promise = new Promise()) : Arguments.fromJson(arguments.get(i), types[i]);
                }
                try {
                    method.invoke(nativeModules.get(names[0]), values);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return promise;
            }
        }
        throw new NoSuchMethodException(moduleMethod);
    }
}
