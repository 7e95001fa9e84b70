package com.daltavel.citytaxisoftware;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.work.impl.WorkManagerImpl;

import com.milerex.bgloc.daltavelDataAccess.DatabaseHelper;
import com.pixplicity.easyprefs.library.Prefs;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * What a device gives every fresh start and Robolectric's reused class loader does not: the
 * process-wide statics (DatabaseHelper's database, WorkManager) are cleared between tests, and
 * Prefs is set up as PrefsApplication sets it up.
 */
public final class TestSupport {
    private TestSupport() {}

    public static Context prefs() {
        Context context = RuntimeEnvironment.getApplication();
        new Prefs.Builder()
                .setContext(context)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        return context;
    }

    /** Call from @After. */
    public static void reset() {
        try {
            Field helper = DatabaseHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((DatabaseHelper) helper.get(null)).close();
            }
            helper.set(null, null);
            setStatic(DatabaseHelper.class, "sqliteDb", null);
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field f = WorkManagerImpl.class.getDeclaredField(name);
                f.setAccessible(true);
                WorkManagerImpl wm = (WorkManagerImpl) f.get(null);
                if (wm != null && name.equals("sDefaultInstance")) {
                    // WorkManager's queue runs one task at a time: once this query is answered,
                    // the start-up work PrefsApplication enqueued is done with the database.
                    try {
                        wm.getWorkInfosForUniqueWork("MyUniqueWorkName").get(10, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // closed anyway below
                    }
                    wm.getWorkDatabase().close();
                }
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Volley dispatcher threads alive now: a request queue that is never stopped leaves its own. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher).count();
    }
}
