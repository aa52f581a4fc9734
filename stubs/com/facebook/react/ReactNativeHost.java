// Stand-in for React Native's ReactNativeHost: creates the modules and view managers of the packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.*;
import com.facebook.react.uimanager.*;

import java.util.*;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * React Native's host has no such method; its context comes through getReactInstanceManager.
     */
    public ReactApplicationContext getReactApplicationContext() {
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            List<ViewManager> viewManagers = new ArrayList<>();
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    mReactContext.nativeModules.put(module.getName(), module);
                }
                viewManagers.addAll(reactPackage.createViewManagers(mReactContext));
            }
            UIManagerModule uiManager = new UIManagerModule(mReactContext, viewManagers);
            mReactContext.nativeModules.put(uiManager.getName(), uiManager);
        }
        return mReactContext;
    }
}
