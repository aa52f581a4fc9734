/*
 * Gives React Native one native module, a DoPaymentModule built on the context passed in, and no
 * view managers.
 */
package com.beldalix.dopayment;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers DoPaymentModule, which JS sees under the name "DoPayment".
 */
public class DoPaymentPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call makes a new module bound to the given context.
        modules.add(new DoPaymentModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // Empty because this package adds no native UI components.
        return Collections.emptyList();
    }
}
