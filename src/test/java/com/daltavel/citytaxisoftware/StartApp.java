/*
 * Launches the app under Robolectric the way a device would and reports where it lands. It resets
 * StandInServer, grants permissions, creates FirebaseInitProvider, posts a sticky battery state
 * and seeds Prefs from start.as, all before SplashScreen is built, so that state is in place when
 * the first screen runs. It then follows the started activities one hop at a time, letting the
 * looper and the server's replies run between hops. The last screen goes to report, and
 * StandInServer.stop sits in finally so the server stops even when a step throws.
 */
package com.daltavel.citytaxisoftware;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start (not a test: run it with the README's start command). It starts the dispatch
 * server stand-in, does the host's part (the permissions a user grants, the content providers a
 * device creates at start, the battery state it broadcasts), launches the launcher activity SplashScreen, follows the screens it
 * opens, prints the screen reached and what it shows, and writes target/start-screen.png.
 * -Dstart.as=new (default: a new install), driver (driver 101 signed in) or trip (driver 101 with
 * booking 1003 running).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.fresh();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted before any screen exists; StartRouteTest shows that one denied permission
            // sends SplashScreen to TedPermissionActivity instead of routing.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.POST_NOTIFICATIONS);
            Robolectric.setupContentProvider(FirebaseInitProvider.class,
                    app.getPackageName() + ".firebaseinitprovider");
            // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED gets it at once:
            // discharging, level 80 of scale 100, that is 80 %.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Any value other than "new" seeds a signed-in driver, so an unknown value acts like
            // "driver".
            seed(System.getProperty("start.as", "new"), app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
            // At most ten hops, so screens that keep opening each other cannot loop forever. When
            // nothing new was started the walk ends; on a new install SplashScreen opens
            // HomeActivity, which is built on the first pass, and the walk stops on the second.
            for (int hops = 0; hops < 10; hops++) {
                settle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // asSubclass throws ClassCastException if the component names a class that is not
                // an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Earlier screens stay built; only the last one reached is reported.
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            settle();
            report(screen);
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * "new" leaves Prefs untouched. Otherwise CurrentVersion is set to the installed versionName,
     * and the name and status are written after Drivers.signedIn. For "trip", running booking 1003
     * is added and DriverStatus changes from 11 to 1.
     */
    private static void seed(String as, Application app) throws Exception {
        if (as.equals("new")) {
            return;
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        Prefs.putString("CurrentVersion", info.versionName);
        Drivers.signedIn();
        Prefs.putString("DriverName", "Ravi Kumar");
        Prefs.putInt("DriverStatus", 11);
        if (as.equals("trip")) {
            Drivers.cacheBookings(app);
            Prefs.putInt("RunningBookingId", 1003);
            Prefs.putInt("RunningBookingStatus", 1);
            Prefs.putInt("DriverStatus", 1);
        }
    }

    /** Lets the main looper and the replies of the stand-in run for a moment. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 100 ms looper time and 50 ms real sleep, about 2 s and 1 s in all; the
        // sleep lets the server's threads post replies that the next idleFor runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void report(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        texts(root, shown);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        System.out.println("It shows:" + shown);

        // Laid out at exactly the bitmap's 480 by 800, so the drawing fills the image whatever
        // size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws FileNotFoundException if
        // target does not exist there.
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth first, parent text before its children's. Only each view's own visibility is checked,
     * so an INVISIBLE or GONE group hides its whole subtree; Buttons and EditTexts are TextViews
     * and are listed too.
     */
    private static void texts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
