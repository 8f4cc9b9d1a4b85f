/*
 * Drives the app from the launcher intent without any assertion and prints a trace of what
 * happens. A polling loop keeps idling the main looper. On each pass it reports a newly shown
 * dialog, creates any service or activity the app asked for, and prints the current screen's texts
 * when they change. The loop ends when the screen is finishing and nothing new was started, or
 * after eight seconds in which nothing changed.
 */
package com.sytelor.app.charsoogh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: launches the app from its launcher under Robolectric against the backend stand-in. It does the host's
 * part only: runs the main looper while requests complete, creates each activity and service the app starts, and
 * prints what each screen shows. Where a city list is shown it taps a city, as a person would (row 1, the first
 * city after "all", or the row in -Dcity=N). Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        // Robolectric's application shadow records started services and activities as intents; the
        // loop reads them from here.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        String shown = show(screen, "");
        Dialog dialog = null;
        // quietSince is reset on every observed change, so the eight-second limit counts idle
        // time, not total run time.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 8000) {
            // Idling runs queued main-thread work, and the short sleep gives network threads time
            // to post their replies.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Dialog latest = TestSupport.latestDialog();
            // Only a dialog not seen before and still showing is reported, so each dialog is
            // printed once.
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("== dialog on " + screen.getClass().getSimpleName() + "\n"
                        + TestSupport.texts(dialog.getWindow().getDecorView()));
                // Only the city dialog holds this list; other dialogs are printed and left alone.
                RecyclerView cities = dialog.findViewById(R.id.recyclerCity);
                if (cities != null) {
                    // Integer.getInteger reads the system property city and falls back to 1 when
                    // it is absent or not a number.
                    int row = Integer.getInteger("city", 1);
                    System.out.println("-- taps city row " + row);
                    TestSupport.clickRow(cities, row);
                }
                quietSince = System.currentTimeMillis();
            }
            // A startService call is only recorded, so the loop builds the service itself; only
            // its onCreate runs.
            Intent service = app.getNextStartedService();
            if (service != null) {
                System.out.println("-- starts service " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                        service).create();
                quietSince = System.currentTimeMillis();
            }
            // A started activity likewise exists only as an intent until the loop builds it
            // through setup, and it then becomes the watched screen.
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                System.out.println("-- starts " + next.getComponent().getShortClassName());
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // Clearing shown makes the new screen print on this same pass unless it shows no
                // text at all.
                shown = "";
                quietSince = System.currentTimeMillis();
            }
            // Hidden views are skipped and lists are laid out, so the texts match what the screen
            // shows.
            String now = TestSupport.texts(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = show(screen, now);
                quietSince = System.currentTimeMillis();
            }
            // A finishing screen counts as the end only when this pass started nothing, since a
            // screen that finishes right after launching its successor is routine.
            if (screen.isFinishing() && next == null && service == null) {
                System.out.println("== " + screen.getClass().getSimpleName() + " finished: the app is closed");
                return;
            }
        }
    }

    /**
     * Returns the texts so the caller can keep them as the last printed state.
     */
    private static String show(Activity screen, String texts) {
        System.out.println("== screen " + screen.getClass().getSimpleName() + "\n" + texts);
        return texts;
    }
}
