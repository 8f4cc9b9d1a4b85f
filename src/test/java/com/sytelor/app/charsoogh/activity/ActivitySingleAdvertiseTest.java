/*
 * Robolectric tests of ActivitySingleAdvertise, the single-ad screen, run against the seeded
 * Backend server. Setup resets the server, chooses a city and runs the splash so the settings are
 * stored before any ad opens. Each test opens ads by id through open, which waits for the loading
 * view to go away. It then checks texts, icons, started intents, dialogs, toasts and the requests
 * the server received. The expected values come from the server's seed data, so a change to that
 * seed changes these assertions.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** The ad page (jobs of issue 5): opened with the postId extra its lists pass, after the splash stored the settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySingleAdvertiseTest {
    private static final String BASE = "http://localhost:8765";
    /**
     * Replaced whenever a test restarts the server, so later lookups read the new instance's
     * request log.
     */
    private Backend backend;
    private AppPreferences settings;

    @Before
    public void splashStoresTheSettings() {
        backend = backend();
        settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // With a city already stored, the splash reaches MainActivity without anyone tapping the
        // city dialog.
        settings.setCity("1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting for MainActivity means the splash has finished, so the settings the ad screen
        // reads are in place.
        started(MainActivity.class);
    }

    private ActivitySingleAdvertise open(String postId) {
        // The postId extra is the only input the screen takes from the intent; everything else
        // comes from the server.
        ActivitySingleAdvertise ad = Robolectric.buildActivity(ActivitySingleAdvertise.class,
                new Intent().putExtra("postId", postId)).setup().get();
        // The loading view hides on success, on a missing ad and on an error alike, so each caller
        // checks which state followed.
        waitFor("the ad", () -> ad.findViewById(R.id.loading_ll).getVisibility() != View.VISIBLE);
        return ad;
    }

    private static int icon(ImageView view) {
        // Compares by the resource id the drawable was created from, which tells the empty
        // bookmark icon from the filled one.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void viewShowsTheAdAndTellsAMissingAdAndABackendError() {
        ActivitySingleAdvertise ad = open("1001");
        assertEquals("Peugeot 206, 2015", ad.titleText.getText().toString());
        // The price is the label, a colon, the amount grouped with commas, and the currency.
        assertEquals(ad.getString(R.string.price) + ": " + String.format("%,d", 450000000L) + " Toman",
                ad.priceText.getText().toString());
        assertFalse(ad.dateText.getText().toString().isEmpty());
        // The category text begins with a bar separator before the name.
        assertEquals("| Cars", ad.categoryText.getText().toString());
        assertTrue(ad.visitedText.getText().toString().startsWith("121 "));
        // texts joins each field's label and value with newlines, in row order.
        assertEquals("Brand\nPeugeot\nYear\n2015\nColor\nWhite\n", texts(ad.fieldsRecycler));
        assertTrue(ad.descText.getText().toString().startsWith("Clean car, first owner.\nService book available."));
        // Images embedded in the description arrive as ImageSpans, and exactly one is expected.
        ImageSpan[] images = ((Spanned) ad.descText.getText()).getSpans(0, ad.descText.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // The test treats drawable level 1 as the loaded state of the span's image, so this waits
        // for the image to arrive.
        waitFor("the description's image", () -> images[0].getDrawable().getLevel() == 1);
        assertEquals(View.VISIBLE, ad.fullWidthCard.getVisibility());
        assertEquals(1, ad.slider.getChildCount());
        String related = texts(ad.relatedRecycler), others = texts(ad.otherAdsRecycler);
        // The related and other lists are checked by which seed titles they include and which they
        // must leave out.
        assertTrue(related, related.contains("Kia Cerato 2016") && related.contains("Toyota Corolla 2018"));
        assertFalse(related.contains("Honda"));
        assertTrue(others, others.contains("Yamaha scooter") && !others.contains("Toyota"));
        assertFalse(texts(open("1011").fieldsRecycler).contains("Inspection"));

        // A free ad shows the zero-price text; its category (in none_price) hides the price.
        ActivitySingleAdvertise free = open("1018");
        // The zero-price text is still set although the view is gone, so the text and the
        // visibility are checked separately.
        assertEquals("Agreement", free.priceText.getText().toString());
        assertEquals(View.GONE, free.priceText.getVisibility());

        // An unknown id shows the not-available view, not the error view.
        assertEquals(View.VISIBLE, open("999999").findViewById(R.id.not_available_ll).getVisibility());

        // Stopping the server makes the next request fail, which has to show the error view.
        backend.stop();
        ActivitySingleAdvertise failed = open("1002");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.error_ll).getVisibility());
        // backend() starts the server again from its seed with an empty request log, so the retry
        // on the same screen can load ad 1002.
        backend = backend();
        failed.findViewById(R.id.retry).performClick();
        waitFor("the retried ad", () -> failed.titleText.getText().toString().equals("Kia Rio 2012"));
        assertEquals(View.GONE, failed.findViewById(R.id.error_ll).getVisibility());
    }

    @Test
    public void bookmarkIsAddedRemovedAndKeptForANewScreen() {
        ActivitySingleAdvertise ad = open("1001");
        // A fresh install has no bookmarks, so the empty icon shows first.
        assertEquals(R.drawable.bookmark_empty_ic, icon(ad.bookmarkIcon));
        ad.bookmarkIcon.performClick();
        assertEquals(R.drawable.bookmark_filled_ic, icon(ad.bookmarkIcon));
        assertEquals(ad.getString(R.string.added_to_favorite), ShadowToast.getTextOfLatestToast());

        // A new screen for the same ad reads the stored bookmark, so the state outlives the
        // activity.
        ActivitySingleAdvertise again = open("1001");
        assertEquals(R.drawable.bookmark_filled_ic, icon(again.bookmarkIcon));
        again.bookmarkIcon.performClick();
        assertEquals(R.drawable.bookmark_empty_ic, icon(again.bookmarkIcon));
        assertEquals(ad.getString(R.string.remove_from_favorite), ShadowToast.getTextOfLatestToast());
        // A third screen confirms that the removal was stored too.
        assertEquals(R.drawable.bookmark_empty_ic, icon(open("1001").bookmarkIcon));
    }

    @Test
    public void contactSendsAGuestToLoginAndGivesAUserCallSmsEmailAndWhatsApp() throws Exception {
        // With contact shown only to logged-in users, a guest's tap has to open LoginActivity with
        // the from_ad flag.
        settings.setContactShow("login");
        ActivitySingleAdvertise ad = open("1001");
        ad.contactCard.performClick();
        assertEquals("yes", started(LoginActivity.class).getStringExtra("from_ad"));

        // Logging in while the screen is open takes effect on the next tap, without reopening the
        // screen.
        settings.saveLogin("2");
        settings.setUserNumber("09120000002");
        ad.contactCard.performClick();
        // The contact dialog shows the advertiser's number and one action per channel.
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals("09120000001", text(dialog, R.id.number_tv));
        dialog.findViewById(R.id.call_ll).performClick();
        // Call and SMS intents start directly, so each click leaves one intent to read in order.
        Intent call = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09120000001", call.getDataString());
        dialog.findViewById(R.id.sms_ll).performClick();
        assertEquals("sms:09120000001", shadowOf(ad).getNextStartedActivity().getDataString());

        // Mail and WhatsApp start only when some app handles them.
        ShadowPackageManager pm = shadowOf(ad.getPackageManager());
        ComponentName other = new ComponentName("other.app", "other.app.Main");
        // Registers an extra component that handles mailto and https, so the mail chooser and the
        // WhatsApp link both have a target.
        pm.addActivityIfNotPresent(other);
        for (String[] f : new String[][]{{Intent.ACTION_SENDTO, "mailto"}, {Intent.ACTION_VIEW, "https"}}) {
            IntentFilter filter = new IntentFilter(f[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(f[1]);
            pm.addIntentFilterForActivity(other, filter);
        }
        dialog.findViewById(R.id.email_ll).performClick();
        // Mail goes through a chooser, so the real intent is the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ali@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        dialog.findViewById(R.id.whats_ll).performClick();
        // WhatsApp opens as a web link. Its phone parameter is the number with the leading zero
        // swapped for a country prefix, and its text parameter is the ad title.
        Uri whatsApp = shadowOf(ad).getNextStartedActivity().getData();
        assertEquals("api.whatsapp.com/send", whatsApp.getHost() + whatsApp.getPath());
        assertEquals("989120000001", whatsApp.getQueryParameter("phone"));
        assertEquals("Peugeot 206, 2015", whatsApp.getQueryParameter("text"));
    }

    @Test
    public void reportSendsOtherTextOrAReasonAndClosesTheScreen() {
        ActivitySingleAdvertise ad = open("1001");
        ad.findViewById(R.id.reportLL).performClick();
        // The other-reason row opens a second dialog with a free-text field.
        latestDialog().findViewById(R.id.otherReport).performClick();
        Dialog edit = latestDialog();
        EditText message = edit.findViewById(R.id.reportEdit);
        message.setText("short");
        // Text that is too short only gives a toast; the dialog stays open and no request is sent.
        edit.findViewById(R.id.yes).performClick();
        assertEquals(ad.getString(R.string.entered_text_is_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        assertEquals(null, lastRequest(backend, "reportPost"));
        message.setText("The phone number is wrong");
        edit.findViewById(R.id.yes).performClick();
        // A successful report finishes the ad screen, and the request is read only after that.
        waitFor("the screen to close", ad::isFinishing);
        Map<String, String> sent = lastRequest(backend, "reportPost");
        assertEquals("1001", sent.get("postId"));
        assertEquals("The phone number is wrong", sent.get("msg"));
        assertEquals(ad.getString(R.string.your_report_added_successfully), ShadowToast.getTextOfLatestToast());

        ActivitySingleAdvertise other = open("1002");
        other.findViewById(R.id.reportLL).performClick();
        // Row 1 of the reason list is a preset reason, and its text is sent as msg.
        clickRow(latestDialog().findViewById(R.id.recycler), 1);
        waitFor("the screen to close", other::isFinishing);
        assertEquals("Already sold", lastRequest(backend, "reportPost").get("msg"));
        assertEquals("1002", lastRequest(backend, "reportPost").get("postId"));

        // A failed send offers a retry that sends the same reason again.
        ActivitySingleAdvertise retried = open("1003");
        // Stopping the server before a reason is picked makes the send fail. The screen stays open
        // and shows the error view with its retry.
        backend.stop();
        retried.findViewById(R.id.reportLL).performClick();
        clickRow(latestDialog().findViewById(R.id.recycler), 2);
        waitFor("the retry", () -> retried.findViewById(R.id.error_ll).getVisibility() == View.VISIBLE);
        assertFalse(retried.isFinishing());
        backend = backend();
        // Retry sends the same reason again once the server is back.
        retried.findViewById(R.id.retry).performClick();
        waitFor("the screen to close", retried::isFinishing);
        assertEquals("Fraud", lastRequest(backend, "reportPost").get("msg"));
    }

    @Test
    public void plansDecideContactAccessAndTheAdvertiserCard() {
        settings.setPlanVisitEnable("off");
        settings.setPlanProfileEnable("off");
        settings.saveLogin("4");
        ActivitySingleAdvertise ad = open("1001");
        // The getSinglePost request carries the logged-in user's id as userForPlan.
        assertEquals("4", lastRequest(backend, "getSinglePost").get("userForPlan"));
        // For a user whose plan has ended, contact opens an offer dialog instead of the number,
        // and its yes button starts PlansActivity.
        ad.contactCard.performClick();
        Dialog offer = latestDialog();
        assertEquals(ad.getString(R.string.plan_time_ended), text(offer.getWindow().getDecorView(), R.id.desc_tv));
        offer.findViewById(R.id.yes).performClick();
        started(PlansActivity.class);
        // The card follows the ad owner's plan, not the viewer's: it stays visible here although
        // user 4's plan has ended.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.card_profile).getVisibility());

        // Owner 4's plan has ended, so the card of the advertiser is hidden.
        assertEquals(View.GONE, open("1003").findViewById(R.id.card_profile).getVisibility());

        settings.saveLogin("1");
        // User 1 owns ad 1001, as the profile link below shows, and gets the number without any
        // offer.
        open("1001").contactCard.performClick();
        assertEquals("09120000001", text(latestDialog().getWindow().getDecorView(), R.id.number_tv));
    }

    private static void swipeLeft(View view) {
        // All three events share one timestamp and a fixed y, moving from x 600 to x 100.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 100}})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 50, 0));
    }

    @Test
    public void galleryTapOpensTheZoomAtThatImageWhichWrapsAndHidesArrowsForOneImage() {
        ActivitySingleAdvertise ad = open("1001");
        // After one swipe the slider stands on image 1, so a tap has to start the zoom at position
        // 1.
        swipeLeft(ad.slider);
        ad.slider.getChildAt(0).performClick();
        Intent intent = started(PinchZoom.class);
        assertEquals("1", intent.getStringExtra("pos"));
        assertEquals(BASE + "/media/e53935.png", intent.getStringExtra("image"));
        PinchZoom zoom = Robolectric.buildActivity(PinchZoom.class, intent).setup().get();
        assertEquals(1, zoom.position);
        View prev = zoom.findViewById(R.id.prev_iv), next = zoom.findViewById(R.id.next_iv);
        // prev counts down and wraps: 1, then 0, then 3, so the ad has four images. next then
        // wraps from 3 to 0.
        prev.performClick();
        prev.performClick();
        assertEquals(3, zoom.position);
        next.performClick();
        assertEquals(0, zoom.position);
        zoom.findViewById(R.id.close_iv).performClick();
        assertTrue(zoom.isFinishing());

        open("1002").slider.getChildAt(0).performClick();
        PinchZoom single = MainActivityTest.open(PinchZoom.class);
        // Ad 1002 has a single image, so both arrows are hidden.
        assertEquals(View.GONE, single.findViewById(R.id.next_iv).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.prev_iv).getVisibility());
    }

    /** Lets the clock move until the player is ready and playing, with no error, past the given position. */
    private static long play(ExoPlayer player, long past) {
        // Each check advances the looper by 50 ms of simulated time so the player's main-thread
        // messages run, and any player error fails the test at once.
        waitFor("playback past " + past, () -> {
            assertNull(player.getPlayerError());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return player.getPlaybackState() == Player.STATE_READY && player.isPlaying() && player.getCurrentPosition() > past;
        });
        return player.getCurrentPosition();
    }

    @Test
    public void videoPlaysInlineAndFullscreenAndFullscreenHandsThePositionBack() {
        ActivitySingleAdvertise ad = open("1001");
        // Ad 1001 has one video, which gives one player and one inline view.
        assertEquals(1, ad.playerList.size());
        assertEquals(1, ad.audioVideoLayout.getChildCount());
        ExoPlayer inline = ad.playerList.get(0);
        // The play button inside ExoPlayer's own controls starts inline playback.
        ad.audioVideoLayout.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        long inlinePosition = play(inline, 0);
        // Switching to fullscreen passes the url, the seek position and the playing state, and
        // pauses the inline player so that only one player runs.
        ad.audioVideoLayout.findViewById(R.id.switch_fullscreen).performClick();
        Intent intent = started(FullScreenVideoExoplayer.class);
        assertEquals(BASE + "/media/sample.mp4", intent.getStringExtra("url"));
        assertTrue(intent.getLongExtra("seek", -1) >= inlinePosition);
        assertTrue(intent.getBooleanExtra("isPlaying", false));
        assertFalse(inline.getPlayWhenReady());

        FullScreenVideoExoplayer full = Robolectric.buildActivity(FullScreenVideoExoplayer.class, intent).setup().get();
        // Playing at least 300 ms past the handed-over seek shows that fullscreen resumed from it
        // rather than from zero.
        long fullPosition = play(full.player, intent.getLongExtra("seek", -1) + 300);
        full.onBackPressed();
        ShadowActivity shadow = shadowOf(full);
        assertTrue(full.isFinishing());
        // The playback thread moves a playing player's position between two reads, so it is a range.
        long seek = shadow.getResultIntent().getLongExtra("seek", -1);
        // The lower bound is the last position read before leaving fullscreen.
        assertTrue(seek + " after " + fullPosition, seek >= fullPosition && seek <= 2000);
        assertTrue(shadow.getResultIntent().getBooleanExtra("isPlaying", false));
        // Delivering the result to the ad screen has to seek the inline player to that position
        // and resume it.
        shadowOf(ad).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(seek, inline.getCurrentPosition());
        assertTrue(inline.getPlayWhenReady());
    }

    @Test
    public void pageSharesAndLinksToCategoryMapSecurePaymentAndAdvertiser() {
        ActivitySingleAdvertise ad = open("1001");
        ad.findViewById(R.id.share_iv).performClick();
        Intent share = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the title, a separator made of a space, a newline and a space, the
        // description, and the ad's link with its p parameter.
        assertTrue(shared, shared.startsWith("Peugeot 206, 2015 \n Clean car") && shared.endsWith(" \n " + BASE + "/?p=1001"));

        // Tapping the category opens its archive with the same catId and title extras that
        // CategoryAdapter sends for a leaf.
        ad.categoryText.performClick();
        Intent archive = started(ActivityCatArchive.class);
        assertEquals("101", archive.getStringExtra("catId"));
        assertEquals("Cars", archive.getStringExtra("title"));

        // The map loads in a WebView with the ad's coordinates written to four decimals.
        assertEquals(BASE + "/CharsooghApp/MapAndroid?single=true&lat=35.7570&long=51.4100",
                shadowOf(ad.mapWebView).getLastLoadedUrl());
        ad.navigationLayout.performClick();
        Intent navigate = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // Navigation hands the same coordinates to a geo intent and repeats them, escaped, in its
        // q parameter.
        assertTrue(navigate.getDataString().startsWith("geo:35.7570,51.4100?q=35.7570%2C51.4100("));

        // Secure payment needs a login, so a guest is sent to LoginActivity.
        ad.secureCard.performClick();
        started(LoginActivity.class);
        settings.saveLogin("2");
        ad.secureCard.performClick();
        Intent web = started(ActivityWebview.class);
        Uri pay = Uri.parse(web.getStringExtra("url"));
        // The payment URL is the ad's secure path, with the ad id and the user id as query
        // parameters.
        assertEquals(BASE + "/secure/1001", pay.buildUpon().clearQuery().toString());
        assertEquals("1001", pay.getQueryParameter("adId"));
        assertEquals("2", pay.getQueryParameter("userId"));
        ActivityWebview page = Robolectric.buildActivity(ActivityWebview.class, web).setup().get();
        assertEquals(pay.toString(), shadowOf(page.webView).getLastLoadedUrl());
        // The WebViewClient is called directly to check each of its branches.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageFinished(page.webView, pay.toString());
        assertEquals(View.GONE, page.findViewById(R.id.loading_ll).getVisibility());
        // false means the WebView itself loads a link on the same site.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, BASE + "/secure/1002"));
        // With activity checks on, a scheme no app handles is still claimed by the client, and the
        // page stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "nobank://pay"));
        assertFalse(page.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With checks off, an outside URL is handed to another app and the page finishes.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://bank.example/pay"));
        assertEquals("https://bank.example/pay", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());

        // Related row 0 opens another single-ad screen for that row's post id.
        clickRow(ad.relatedRecycler, 0);
        assertEquals("1024", started(ActivitySingleAdvertise.class).getStringExtra("postId"));

        ad.findViewById(R.id.card_profile).performClick();
        Intent profile = started(UserProfileActivity.class);
        assertEquals("1", profile.getStringExtra("id"));
        UserProfileActivity user = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        // The profile screen asks the server for the user's ads by id, and the list then shows
        // only that user's ads from the seed.
        Map<String, String> asked = waitForRequest(backend, "getUserAds");
        assertEquals("1", asked.get("userId"));
        waitFor("the user's ads", () -> user.postsAdapter != null);
        String ads = texts(user.archiveRecycler);
        assertTrue(ads, ads.contains("Peugeot 206, 2015") && ads.contains("English lessons") && !ads.contains("Kia Rio"));
    }
}
