/*
 * Shared helpers for Robolectric tests that run the app against a local Backend server. They reset
 * or reseed the server, pump the main looper until a condition holds, and read what the app sent,
 * started or shows. Waiting works by repeatedly idling the main looper, where Volley delivers
 * replies, with short sleeps for the network threads and a twenty-second limit. splash and
 * startInCity combine these helpers to take the app from launch through the city dialog to
 * MainActivity.
 */
package com.sytelor.app.charsoogh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SplashActivity;
import com.sytelor.app.charsoogh.utils.General;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Shared test plumbing: the backend stand-in, and waiting for Volley's replies on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in, or resets it to its seed data. */
    public static Backend backend() {
        return Backend.start();
    }

    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline covers the whole wait; passing it fails the test with the given name in the
        // message.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass runs the main-thread work that is due, including Volley's replies, then
            // sleeps so worker threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs work posted by the step that made done true, such as a UI update
        // queued after a reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class (others started meanwhile are passed over). */
    public static Intent started(Class<? extends Activity> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda pass the matching intent out, since a local captured
        // by a lambda must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent next;
            // Starts before the match are consumed and no later call can see them; starts after
            // the match stay queued.
            while ((next = app.getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The params of the last request the backend got for this action, or null. */
    public static Map<String, String> lastRequest(Backend backend, String action) {
        // Scans from the newest request back, so the latest of repeated actions wins. A null
        // action matches only requests without one.
        List<Map<String, String>> all = backend.requests();
        for (int i = all.size() - 1; i >= 0; i--)
            if (java.util.Objects.equals(action, all.get(i).get("action"))) return all.get(i);
        return null;
    }

    /** Waits until the backend has answered (and the app has taken) a request for this action. */
    public static Map<String, String> waitForRequest(Backend backend, String action) {
        // Both conditions are needed. The server's log shows the request arrived, and the queue no
        // longer holding it shows the reply was delivered on the main thread.
        waitFor(action, () -> lastRequest(backend, action) != null && !queued(action));
        return lastRequest(backend, action);
    }

    /** Whether Volley still holds a request for this action whose reply has not yet been delivered. */
    private static boolean queued(String action) {
        boolean[] found = new boolean[1];
        // A filter that cancels nothing: cancelAll is the queue's one way to visit its unfinished requests.
        General.getInstance().getRequestQueue().cancelAll(request -> {
            try {
                // Only requests with a form body are matched, by their action parameter.
                byte[] body = request.getBody();
                // Wrapping the body in ampersands matches the action as a whole parameter, so
                // searching for action a does not match a body holding action=ab.
                if (body != null && ("&" + new String(body, StandardCharsets.UTF_8) + "&").contains("&action=" + action + "&"))
                    found[0] = true;
            } catch (AuthFailureError ignored) {
            }
            // Returning false keeps every request in the queue.
            return false;
        });
        return found[0];
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All texts shown under a view, joined by newlines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so only what is visible
        // is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        // A list is laid out before its children are read, because a list that was never measured
        // has no row views.
        if (view instanceof RecyclerView) layOut((RecyclerView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Lays a list out and clicks its row at position. */
    public static void clickRow(RecyclerView list, int position) {
        layOut(list);
        // This gives null for a row that is not laid out; the tall layout makes every row present.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a list room for all its rows, so that each row is bound. */
    public static void layOut(RecyclerView list) {
        // A width of 1080 and a height of up to 100000 let the list bind every row instead of one
        // screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 100000);
    }

    /** Starts the backend stand-in from its seed with settings changed (key, value, ...); key "cities" replaces the cities. */
    public static Backend backendWith(Object... changes) throws Exception {
        JSONObject seed = seed();
        // changes alternates key and value, so an odd count fails at the missing value. The key
        // "cities" is put at the top level of the seed; every other key goes into its settings
        // object.
        for (int i = 0; i < changes.length; i += 2)
            (changes[i].equals("cities") ? seed : seed.getJSONObject("settings")).put((String) changes[i], changes[i + 1]);
        return backendFrom(seed);
    }

    /** The backend stand-in's seed data. */
    public static JSONObject seed() throws Exception {
        // The path is relative to the working directory, so the tests have to run from the
        // directory that holds stubs.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
    }

    /** Starts the backend stand-in from this seed data; later resets go back to the usual seed. */
    public static Backend backendFrom(JSONObject seed) throws Exception {
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The seed file reaches Backend.start through the backend.seed system property. The
        // finally block clears the property and deletes the file once the start returns.
        System.setProperty("backend.seed", file.toString());
        try {
            return Backend.start();
        } finally {
            System.clearProperty("backend.seed");
            Files.delete(file);
        }
    }

    /** Resets the backend stand-in, then starts the app in the city of this row, as splash does. */
    public static Backend startInCity(int row) {
        Backend backend = backend();
        splash(row);
        return backend;
    }

    /** Starts the app from its launcher, taps the city in this row of the splash's list (0 = all) and waits for MainActivity. */
    public static void splash(int row) {
        // No wait follows the build; the city dialog is then found as the latest dialog
        // Robolectric tracked.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // A dialog without the city list does not count, so the tap never goes to another kind of
        // dialog.
        waitFor("city list", () -> latestDialog() != null && latestDialog().findViewById(R.id.recyclerCity) != null);
        clickRow(latestDialog().findViewById(R.id.recyclerCity), row);
        // Waiting for MainActivity also drains the activity starts that came before it.
        started(MainActivity.class);
    }
}
