package com.daltavel.citytaxisoftware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pixplicity.easyprefs.library.Prefs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;

/**
 * Shared test set-up: the dispatch-server stand-in (started once per class loader, back to its
 * seed state for every test), a signed-in driver, and waiting for replies delivered on the main
 * looper. Clear the statics with TestSupport.reset() in @After.
 */
public final class StandInServer {
    private static DispatchServer server;

    private StandInServer() {
    }

    /**
     * The running stand-in, in its seed state. A stand-in left by another Robolectric sandbox is
     * stopped first; while another test run holds port 443, this waits for it (up to 3 minutes).
     */
    public static synchronized DispatchServer fresh() throws Exception {
        if (server == null) {
            Object other = System.getProperties().get("standin.server");
            if (other != null) {
                other.getClass().getMethod("stop").invoke(other);
            }
            long until = System.currentTimeMillis() + 180000;
            while (server == null) {
                DispatchServer s = new DispatchServer();
                try {
                    s.start();
                    server = s;
                } catch (java.net.BindException e) {
                    if (System.currentTimeMillis() > until) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            System.getProperties().put("standin.server", server);
        }
        server.reset();
        return server;
    }

    /** Frees port 443 for other test runs; call it from @AfterClass. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
            System.getProperties().remove("standin.server");
        }
    }

    /** Prefs set up as PrefsApplication does, with driver 101 of organisation 1 signed in. */
    public static Context signedIn() {
        Context context = TestSupport.prefs();
        Prefs.putInt("OrgId", 1);
        Prefs.putString("DomainName", "cabs.example");
        Prefs.putInt("DriverId", 101);
        return context;
    }

    /** Runs the main looper (and its clock) until done holds, for up to 15 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the stand-in's reply");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
