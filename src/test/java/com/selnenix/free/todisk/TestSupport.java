package com.selnenix.free.todisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selnenix.free.todisk.fragment.WebFragment;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.util.function.BooleanSupplier;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part in the tests: runs the main looper while real threads (requests, downloads) work. */
public final class TestSupport {

    /** Robolectric's runner, as a device before the Application starts: external storage mounted, 2 GB free. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
                    .invoke(null, "mounted");
            sandbox.bootstrappedClass(ShadowStatFs.class).getMethod("registerStats", String.class, int.class, int.class, int.class)
                    .invoke(null, "/", 1 << 20, 1 << 19, 1 << 19);
            super.beforeTest(sandbox, method, bootstrapped);
        }
    }

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a new process would not have: the web tab's static view and the stored preferences of earlier tests. */
    public static void clearProcessState() throws Exception {
        for (String name : new String[]{"webView", "savedState", "containerView"}) {
            Field f = WebFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field prefs = Preferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();
    }

    /** Empties ToDisk (downloads and the DB) and .ToDiskZip, which outlive the test's Application on external storage. */
    public static void emptyStorage() {
        for (String dir : new String[]{AppCommon.todiskPath, AppCommon.zipPath}) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) AppCommon.deleteRecursively(f);
        }
    }

    public static void login(String id, String pw) {
        Preferences.putString("id", id);
        Preferences.putString("pw", pw);
    }

    /** The activity the app started last, created as the system would. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
