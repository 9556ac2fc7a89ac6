/*
 * Drives the whole app under Robolectric, from its launcher intent until nothing new happens.
 * start() can seed saved credentials, grants each requested permission, then loops: it idles the
 * main looper, launches each activity the app asks to start, and lets delayed handlers and real
 * threads run. launch() keeps ActivityControllers in a list that acts as a back stack, pausing,
 * stopping or destroying the covered ones, and top() picks the newest one that is not finishing.
 * When the loop ends, printScreen() reports that activity's visible fragments and texts, any
 * showing dialog and the last toast.
 */
package com.selnenix.free.todisk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The start command (not part of the normal test run):
 * mvn -q test -Dtest=StartApp [-Dstart.id=ID -Dstart.pw=PW]
 * Starts the stand-in server, launches IntroActivity from the launcher intent, plays the system's part (creates the
 * activities the app starts, binds its service, runs its looper and timers) until the app settles, and prints the
 * screen reached.
 */
@RunWith(TestSupport.Runner.class)
public class StartApp {

    /**
     * QUIET_MS is how long no new activity may start before the app counts as settled; MAX_MS caps
     * the whole run, so a chain of starts that never ends still stops.
     */
    private static final long QUIET_MS = 8000, MAX_MS = 120000;
    /**
     * Controllers in launch order. launch() removes finished entries, so the last unfinished one
     * is the screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        StandIn standIn = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            String id = System.getProperty("start.id"), pw = System.getProperty("start.pw");
            // Seeds credentials only when the id is given and non-empty; the password may be
            // empty. commit() writes them before the first activity starts.
            if (id != null && !id.isEmpty() && pw != null) {
                app.getSharedPreferences("Prefs", 0).edit().putString("id", id).putString("pw", pw)
                        .putBoolean("autologin", true).commit();
            }
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for none, hence the check.
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);

            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // Times are in milliseconds. last is reset on each launch, so the loop ends 8 s after
            // the latest start or 120 s after the first. Starts at 0 and 3000 end it near 11000.
            long start = System.nanoTime() / 1000000, last = start, now;
            while ((now = System.nanoTime() / 1000000) - last < QUIET_MS && now - start < MAX_MS) {
                // Runs posted tasks first, so any start they make is recorded before the check
                // below.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    launch(next);
                    last = System.nanoTime() / 1000000;
                    // Skips the waits so a chain of starts is followed without delay.
                    continue;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // Handlers' delays
                Thread.sleep(250);      // real threads: Timer, Volley, downloads
            }
        } finally {
            // In finally, so the screen is printed and the server closed even when a launch
            // throws.
            printScreen();
            standIn.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent: getComponent() must be non-null and name a class on the
        // classpath.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[StartApp] start " + cls.getSimpleName());
        ActivityController<? extends Activity> top = top();
        // Acts as singleTop does: the same class on top with FLAG_ACTIVITY_SINGLE_TOP gets the
        // intent through onNewIntent, and the stack is unchanged.
        if (top != null && top.get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.newIntent(intent);
            return;
        }
        if (top != null) top.pause();
        // setup() creates, starts and resumes the new activity and makes it visible. It goes at
        // the end, so top() returns it unless it finished during setup.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // Iterates a copy because entries are removed inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            // top() here is the new top; the variable top still holds the previous one.
            if (c == top()) continue;
            if (c.get().isFinishing()) {            // finished ones go away, the others are covered
                c.stop().destroy();
                stack.remove(c);
            } else if (c == top) {
                c.stop();
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        // Scans from the end past finishing activities, so one that called finish() is never
        // reported. Returns null when the list is empty or every entry is finishing.
        for (int i = stack.size() - 1; i >= 0; i--) if (!stack.get(i).get().isFinishing()) return stack.get(i);
        return null;
    }

    private void printScreen() {
        ActivityController<? extends Activity> top = top();
        System.out.println("[StartApp] ===== screen reached: " + (top == null ? "(no activity)" : top.get().getClass().getName()));
        if (top != null) {
            // Only a FragmentActivity has support fragments; other activities print just their
            // texts.
            if (top.get() instanceof FragmentActivity) printFragments(((FragmentActivity) top.get()).getSupportFragmentManager(), "  ");
            printTexts(top.get().getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[StartApp] dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[StartApp] last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void printFragments(FragmentManager manager, String indent) {
        for (Fragment f : manager.getFragments()) {
            // A hidden fragment is skipped together with its child fragments.
            if (!f.isVisible()) continue;
            System.out.println(indent + "fragment " + f.getClass().getSimpleName());
            printFragments(f.getChildFragmentManager(), indent + "  ");
        }
    }

    private void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so returning here
        // prunes the whole hidden subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getClass().getSimpleName();
            try {
                // Ids generated at runtime have no resource entry, and the lookup throws; the
                // class name is kept then.
                if (view.getId() != View.NO_ID) name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException generatedId) {
            }
            // Newlines are escaped so each text stays on one output line.
            System.out.println("  " + name + ": " + ((TextView) view).getText().toString().replace("\n", "\\n"));
        }
        // instanceof is tested in the loop condition, so a plain view has no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
