/*
 * Drives MainActivity's React Native modules under Robolectric as JavaScript would, through the
 * context's call method with a JSON argument array. installStore makes binding the Play Store's
 * billing intent yield a given InAppBillingService, so it has to run before the module binds.
 * settle pumps the main looper until a condition holds, completing any screens started meanwhile.
 * run replays the file named by the calls property and prints each outcome.
 */
package com.beldalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.*;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The example's JavaScript side (see the README); the tests use its helpers. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static ReactContext context(Activity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    public static Promise call(Activity activity, String moduleMethod, Object... arguments) throws Throwable {
        // Gson writes ("coins_100", "pl", 1001) as ["coins_100","pl",1001]; the result is null
        // when the method takes no Promise.
        return context(activity).call(moduleMethod, new Gson().toJson(arguments));
    }

    /** Puts the billing stand-in on the device as the Play Store's. */
    public static void installStore(Activity activity, InAppBillingService store) {
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Listing the service and a filter for the BIND action lets the intent resolve; the
        // application shadow then hands store to binds made with this intent.
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(bind.getAction()));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
    }

    /** Runs the main looper, background work and opened screens until done (2 s at most). */
    public static void settle(Activity activity, BooleanSupplier done) throws Exception {
        // The condition is tested before each 20 ms round; if it never holds, the loop ends after
        // 100 rounds without failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (screen != null) {
                // A started screen runs through its lifecycle, and its result code and data go
                // back to the starting activity.
                Activity opened = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
                shadowOf(activity).receiveResult(screen, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Throwable {
        MainActivity activity = start();
        installStore(activity, new InAppBillingService(activity, Files.readString(Paths.get(System.getProperty("products")))));
        ReactContext context = context(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Each line is Module.method, a space and a JSON array; a line without a space fails
            // inside the try and prints as threw.
            String[] call = line.split(" ", 2);
            int seen = context.jsCalls.size();
            System.out.println(line);
            try {
                Promise promise = context.call(call[0], call[1]);
                settle(activity, () -> promise != null ? promise.settled : context.jsCalls.size() > seen);
                System.out.println("  promise: " + promise);
            } catch (Throwable e) {
                System.out.println("  threw: " + e);
            }
            context.jsCalls.stream().skip(seen).forEach(toJs -> System.out.println("  to JavaScript: " + toJs));
        }
    }
}
