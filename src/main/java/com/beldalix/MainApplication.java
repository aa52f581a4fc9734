/*
 * Supplies the app's single React Native host, which builds its native modules and view managers
 * from the four packages returned by getPackages.
 */
package com.beldalix;

import android.app.Application;

import com.beldalix.dopayment.DoPaymentPackage;
import com.beldalix.google.billing.GoogleBillingPackage;
import com.beldalix.modules.notification.NotificationPackage;
import com.beldalix.modules.picker.PickerViewPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once with the application, so every getReactNativeHost call returns the same host and,
     * through it, the same package list.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Adding a module or view to JavaScript means adding its package to this list.
            return Arrays.<ReactPackage>asList(
                    new GoogleBillingPackage(),
                    new NotificationPackage(),
                    new PickerViewPackage(),
                    new DoPaymentPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
