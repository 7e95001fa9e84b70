package com.daltavel.citytaxisoftware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.milerex.bgloc.daltavelDataAccess.DatabaseHelper;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;

/**
 * Shared test set-up: the dispatch-server stand-in (started once per class loader, back to its
 * seed state for every test), Prefs as PrefsApplication builds them, a fresh local database, and
 * waiting for replies delivered on the main looper.
 */
public final class StandInServer {
    private static DispatchServer server;

    private StandInServer() {
    }

    /** The running stand-in, in its seed state. A stand-in left by another Robolectric sandbox is stopped first. */
    public static synchronized DispatchServer fresh() throws Exception {
        if (server == null) {
            Object other = System.getProperties().get("standin.server");
            if (other != null) {
                other.getClass().getMethod("stop").invoke(other);
            }
            server = new DispatchServer();
            server.start();
            System.getProperties().put("standin.server", server);
        }
        server.reset();
        return server;
    }

    /** Prefs set up as PrefsApplication does, with driver 101 of organisation 1 signed in. */
    public static void signedIn(Context context) {
        new Prefs.Builder()
                .setContext(context)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        Prefs.putInt("OrgId", 1);
        Prefs.putString("DomainName", "cabs.example");
        Prefs.putInt("DriverId", 101);
    }

    /** An empty local database where DatabaseHelper opens it, copied from the asset as on a device. */
    public static void freshDatabase(Context context) throws Exception {
        for (String name : new String[]{"sqliteDb", "instance"}) {
            Field f = DatabaseHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof SQLiteDatabase) {
                ((SQLiteDatabase) f.get(null)).close();
            }
            f.set(null, null);
        }
        File db = context.getDatabasePath("ccrdb");
        db.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("ccrdb"); OutputStream out = new FileOutputStream(db)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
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
