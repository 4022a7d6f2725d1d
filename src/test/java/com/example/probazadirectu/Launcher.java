package com.example.probazadirectu;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity under Robolectric as the host would, then prints the screen after each fetch
 * until stopped. Run by the README's start command; mvn test does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hr")
public class Launcher {

    /** Creates MainActivity at the given wall-clock time and makes its window visible. */
    static ActivityController<MainActivity> start(long millis) throws Exception {
        // Robolectric's clock starts at this moment, so the activity's clocks read it.
        SystemClock.setCurrentTimeMillis(millis);
        // The first fetches wait until the window, and with it the date clock, is visible.
        CompletableFuture<Void> visible = new CompletableFuture<>();
        // SERIAL_EXECUTOR runs one task at a time, so every fetch queued during setup waits behind
        // this join until visible completes.
        AsyncTask.SERIAL_EXECUTOR.execute(visible::join);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewRootImpl) controller.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        shadowOf(getMainLooper()).idle();
        visible.complete(null);
        settle();
        return controller;
    }

    /** Waits for every fetch started so far, then runs their onPostExecute. */
    static void settle() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> { }, null);
        // The serial executor keeps order, so once this empty task finishes, every fetch queued
        // before it has finished too. A fetch still running after two minutes makes get throw.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(2, TimeUnit.MINUTES);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start(System.currentTimeMillis()).get();
        Resources resources = activity.getResources();
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.gumbic).getParent();
        while (true) {
            for (int i = 0; i < screen.getChildCount(); i++) {
                View view = screen.getChildAt(i);
                System.out.println(resources.getResourceEntryName(view.getId()) + ": " + (view instanceof TextView
                        ? ((TextView) view).getText()
                        : resources.getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId())));
            }
            System.out.println();
            // Sleeps in real time, then moves the looper's clock on the same 20 seconds so the
            // next timed fetch comes due.
            Thread.sleep(20000);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
            settle();
        }
    }
}
