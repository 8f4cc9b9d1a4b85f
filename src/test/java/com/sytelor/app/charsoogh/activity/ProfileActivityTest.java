/*
 * Walks one profile edit from load to save and back. The profile loads for the stored user, its
 * text fields are edited, a location comes from the map picker and an avatar from the gallery
 * through the crop screen. A bad email must block the save. The saved request is checked for
 * location, map flag and avatar. A second open must show every edited value, pass the stored
 * longitude back to the picker and send the avatar as unchanged. Results of started activities are
 * passed back by hand through deliver and receiveResult, because the test builds each started
 * activity itself.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.yalantis.ucrop.UCropActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * FIELDS and VALUES are parallel arrays: the value at each index goes into the field at the
     * same index, and the reload checks the same pairs.
     */
    private static final int[] FIELDS = {R.id.name_et, R.id.family_et, R.id.display_name_et, R.id.address_et, R.id.desc_et};
    private static final String[] VALUES = {"Sara2", "Karimi2", "S. K.", "Tajrish, Tehran", "Books and toys"};

    /**
     * requestsBefore is the request count before this open, so the wait needs a fresh request and
     * a hidden loading view; the first open passes 0.
     */
    private static ProfileActivity open(Backend backend, int requestsBefore) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor("profile", () -> backend.requests().size() > requestsBefore
                && profile.findViewById(R.id.loading_ll).getVisibility() != View.VISIBLE);
        return profile;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Passes an activity's result back to the screen that started it for a result. */
    private static void deliver(Activity from, Activity to, Intent request) {
        // The request intent tells which pending start-for-result call this answers; the code and
        // data are whatever the finished activity set.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        Backend backend = backend();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Map support is switched on before the screen is built, and the login and number identify
        // user 2.
        prefs.setMapActive(true);
        prefs.saveLogin("2");
        prefs.setUserNumber("09120000002");
        ProfileActivity profile = open(backend, 0);
        assertEquals("2", lastRequest(backend, "getProfileDetails").get("userId"));
        assertEquals("Sara", text(profile, R.id.name_et));
        assertEquals("sara@example.com", text(profile, R.id.email_et));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.shaba_ll).getVisibility());
        // Before the map-show checkbox is ticked, the location picker row is not shown.
        assertFalse(profile.findViewById(R.id.selectMapLL).isShown());

        // Fills each field from the parallel arrays.
        for (int i = 0; i < FIELDS.length; i++) ((TextView) profile.findViewById(FIELDS[i])).setText(VALUES[i]);
        ((TextView) profile.findViewById(R.id.shaba_et)).setText("IR000000000000000000000002");

        // the location, through the map picker, whose page hands the point to the bridge
        View mapShow = profile.findViewById(R.id.checkBoxMapShow);
        assertTrue(mapShow.isShown());
        mapShow.performClick();
        profile.findViewById(R.id.selectLocationCard).performClick();
        Intent toMap = started(ActivityMapPickerWeb.class);
        ActivityMapPickerWeb map = Robolectric.buildActivity(ActivityMapPickerWeb.class, toMap).setup().get();
        // Calling the bridge directly supplies the point the picker's web page would send:
        // latitude first, then longitude, both as strings.
        ActivityMapPickerWeb.LocationJsBridge page = map.new LocationJsBridge();
        page.processLat("35.80");
        page.processLong("51.45");
        map.findViewById(R.id.card_submit).performClick();
        // Idling the looper for a second lets delayed work after submit run, so the picker has set
        // its result before it is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(map, profile, toMap);

        // the avatar, from the gallery through the image dialog and the crop screen
        Uri picked = NewAdvertiseTest.photo("picked.png", Color.RED);
        profile.findViewById(R.id.selectImageCard).performClick();
        latestDialog().findViewById(R.id.gallery_card).performClick();
        // The gallery card starts an activity for a result; answering it with RESULT_OK and the
        // picked URI leads the profile to start the crop screen.
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent toCrop = started(UCropActivity.class);
        // The crop activity is built from its own intent and its result is returned to the
        // profile, after which the remove icon shows that an avatar is set.
        deliver(Robolectric.buildActivity(UCropActivity.class, toCrop).setup().get(), profile, toCrop);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.remove_iv).getVisibility());

        ((TextView) profile.findViewById(R.id.email_et)).setText("sara@example");
        // A malformed email must fail validation before any request is sent: a toast appears and
        // no setProfileDetails is sent.
        profile.findViewById(R.id.submit_card).performClick();
        assertEquals(profile.getString(R.string.please_enter_your_email_correctly), ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest(backend, "setProfileDetails"));
        ((TextView) profile.findViewById(R.id.email_et)).setText("sara.k@example.com");
        profile.findViewById(R.id.submit_card).performClick();
        // A successful save finishes the screen, so isFinishing marks the request as done.
        waitFor("saved", profile::isFinishing);
        Map<String, String> saved = lastRequest(backend, "setProfileDetails");
        assertEquals("35.80", saved.get("lat"));
        // Ticking the checkbox is sent as on.
        assertEquals("on", saved.get("map_show"));
        assertTrue(saved.get("avatar").startsWith("/9j/"));

        // Counting the current requests makes the wait need the reload's own request.
        profile = open(backend, backend.requests().size());
        for (int i = 0; i < FIELDS.length; i++) assertEquals(VALUES[i], text(profile, FIELDS[i]));
        assertEquals("sara.k@example.com", text(profile, R.id.email_et));
        assertEquals("IR000000000000000000000002", text(profile, R.id.shaba_et));
        assertTrue(profile.findViewById(R.id.selectLocationCard).isShown());
        profile.findViewById(R.id.selectLocationCard).performClick();
        // The picker is started with the saved longitude, so the location survived the round trip.
        assertEquals("51.45", started(ActivityMapPickerWeb.class).getStringExtra("long"));
        profile.findViewById(R.id.submit_card).performClick();
        waitFor("saved again", profile::isFinishing);
        // With no new image picked, the avatar field is sent as the literal unchanged.
        assertEquals("unchanged", lastRequest(backend, "setProfileDetails").get("avatar"));
    }
}
