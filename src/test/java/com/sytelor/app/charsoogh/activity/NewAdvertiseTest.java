/*
 * Covers posting a new ad from start to finish against the stub backend: the category tree and its
 * plan and blocking checks, the form's checks, districts, map picking, custom fields, gallery and
 * camera pictures with cropping, and the hand-over to the upgrade screen for premium categories.
 * Every test first logs in through helpers that write the preferences and run the splash, so
 * settings and the category index are loaded. It then opens the form and fills it with helpers
 * that lay out recyclers before touching their rows. Results from screens the form starts (map,
 * gallery, camera, crop) are fed back by hand through the form's shadow, and posts are checked by
 * reading the request the backend received.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.backendFrom;
import static com.sytelor.app.charsoogh.TestSupport.clickRow;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.seed;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import app.core.ui.ads.adapters.ImagesAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Posting a new ad: the category screen, the form, its pictures and the premium hand-over. */
@RunWith(RobolectricTestRunner.class)
public class NewAdvertiseTest {

    /** Loads the settings and the index through the splash, as a user of Tehran logged in by email. */
    static AppPreferences login(String uid, String phone, String email) {
        // The city, name, phone, login and email are all written before the splash runs, so the
        // splash starts from a logged-in Tehran user.
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setCity("1");
        prefs.setCityName("Tehran");
        prefs.setUserNumber(phone);
        prefs.saveLogin(uid);
        prefs.setUserEmail(email);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash must have handed over to MainActivity, which shows it finished loading what
        // the later screens read from the preferences.
        started(MainActivity.class);
        return prefs;
    }

    @Test
    public void categoryTreeLeadsToTheForm() {
        Backend backend = backend();
        AppPreferences prefs = login("1", "09120000001", "ali@example.com");
        ActivityController<ActivitySelectCategory> controller = Robolectric.buildActivity(ActivitySelectCategory.class).setup();
        ActivitySelectCategory screen = controller.get();
        // Opening the category screen sends both the plan and the blocking check for the logged-in
        // user. For user 1 neither raises a dialog.
        assertEquals("1", waitForRequest(backend, "checkUserPlanData").get("userId"));
        assertEquals("1", waitForRequest(backend, "checkUserBlocking").get("userId"));
        assertNull(latestDialog());
        RecyclerView list = screen.findViewById(R.id.recycler_category);
        // The list text doubles as the failure message, so a mismatch shows what was listed.
        assertTrue(texts(list), texts(list).startsWith("Vehicles\nReal estate\n"));
        // Tapping a parent category swaps the list for its children in place and shows the back
        // card.
        clickRow(list, 0);
        assertEquals("Cars\nMotorcycles\n", texts(list));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_back).getVisibility());
        // Back climbs one level instead of leaving while a child level is shown.
        screen.onBackPressed();
        assertTrue(texts(list).startsWith("Vehicles\n"));
        assertEquals(View.GONE, screen.findViewById(R.id.card_back).getVisibility());
        clickRow(list, 0);
        // The second tap lands on Cars, a leaf, so the form opens with that category's id and
        // title instead of a deeper level.
        clickRow(list, 0);
        Intent form = started(ActivityNewAdvertise.class);
        assertEquals("101", form.getStringExtra("catId"));
        assertEquals("Cars", form.getStringExtra("title"));

        screen.findViewById(R.id.change_city_card).performClick();
        Dialog cities = latestDialog();
        // This dialog lists no "all" row, so row 1 is Isfahan, city 2. Picking it saves the city
        // and its name and closes the dialog.
        clickRow(cities.findViewById(R.id.recyclerCity), 1);
        assertEquals("2", prefs.getCity());
        assertEquals("Isfahan", prefs.getCityName());
        assertFalse(cities.isShowing());
        // The controller now holds a new instance, so the screen was recreated to show the new
        // city.
        assertTrue(controller.get() != screen);
        assertTrue(((TextView) controller.get().findViewById(R.id.city_select_title)).getText().toString().endsWith("Isfahan"));

        // Back leaves a screen whose categories failed to load.
        prefs.setIndex("");
        // With an empty index the categories cannot load, and back then finishes the screen at
        // once instead of climbing levels.
        screen = Robolectric.buildActivity(ActivitySelectCategory.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void expiredPlanAndBlockedUserAreStopped() {
        Backend backend = backend();
        // User 4's plan has run out in the seed data, so the dialog lists the limit, the expiry
        // and the offer to buy, in that order.
        login("4", "09120000004", "reza@example.com");
        ActivitySelectCategory screen = Robolectric.buildActivity(ActivitySelectCategory.class).setup().get();
        waitForRequest(backend, "checkUserBlocking");
        Dialog dialog = latestDialog();
        assertEquals(screen.getString(R.string.ad_limitation) + "\n" + screen.getString(R.string.plan_time_ended) + "\n"
                + screen.getString(R.string.membership_buyy) + "\n", texts(dialog.getWindow().getDecorView()));
        // Accepting goes to the plans screen and closes the category screen.
        dialog.findViewById(R.id.yes).performClick();
        started(PlansActivity.class);
        assertTrue(screen.isFinishing());

        backend = backend();
        // A fresh backend and login for user 3, who is blocked. The dialog's confirm button then
        // just closes the screen.
        login("3", "09120000003", "blocked@example.com");
        screen = Robolectric.buildActivity(ActivitySelectCategory.class).setup().get();
        waitForRequest(backend, "checkUserBlocking");
        dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(screen.getString(R.string.blocked_msg)));
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Opens the form as CategoryAdapter does and waits for the category's fields. */
    static ActivityNewAdvertise form(String catId, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNewAdvertise.class)
                .putExtra("catId", catId).putExtra("title", title);
        ActivityNewAdvertise form = Robolectric.buildActivity(ActivityNewAdvertise.class, intent).setup().get();
        // The fields adapter is only set after the category's custom fields arrive asynchronously,
        // so the form must not be used before then.
        waitFor("fields", () -> form.fieldsRecycler.getAdapter() != null);
        return form;
    }

    /** The input of one custom-field row. */
    static <T extends View> T field(ActivityNewAdvertise form, int row, int id) {
        // View holders exist only after layout, and the row lookup below would be null without it.
        layOut(form.fieldsRecycler);
        // The row must be within the laid-out part of the list.
        return form.fieldsRecycler.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    static void fill(ActivityNewAdvertise form, String title, String description, int district) {
        form.titleEt.setText(title);
        form.descriptionEt.setText(description);
        form.findViewById(R.id.card_picker_district).performClick();
        // The district dialog only exists after the card is tapped. Its row index picks the
        // district, so 0 is Vanak in the seed data.
        clickRow(latestDialog().findViewById(R.id.recyclerDistrict), district);
    }

    static Map<String, String> submit(Backend backend, ActivityNewAdvertise form) {
        form.findViewById(R.id.card_submit).performClick();
        // Waits for the post to reach the backend and returns its parameters. The ad itself is
        // JSON in the "json" parameter.
        return waitForRequest(backend, "postingData");
    }

    @Test
    public void filledFormIsPostedAndListed() throws Exception {
        Backend backend = backend();
        login("1", "09120000001", "ali@example.com");
        ActivityNewAdvertise form = form("101", "Cars");
        assertEquals("Cars", form.catNameTv.getText().toString());
        assertEquals("ali@example.com", form.emailEt.getText().toString());
        fill(form, "Kia Pride 2014", "Good condition, one owner.", 0);
        assertEquals("Vanak", ((TextView) form.findViewById(R.id.selected_district)).getText().toString());
        form.priceEt.setText("1250000");
        // The price field reformats what is typed with thousands separators, yet the posted value
        // below is the bare 1250000.
        assertEquals("1,250,000", form.priceEt.getText().toString());
        assertTrue(form.priceToWordsTv.getText().toString().endsWith(" Toman"));
        Spinner brand = field(form, 0, R.id.field_input_spinner);
        // Spinner position 2 is posted as the brand value "Kia".
        brand.setSelection(2);
        NewAdvertiseTest.<EditText>field(form, 1, R.id.field_input_edit).setText("2014");
        layOut(form.fieldsRecycler);
        // Laying out again and idling the main looper lets the field rows record their values
        // before submitting.
        shadowOf(Looper.getMainLooper()).idle();
        form.showEmailCheck.setChecked(true);

        form.findViewById(R.id.card_picker_map).performClick();
        Intent pick = started(ActivityMapPickerWeb.class);
        ActivityMapPickerWeb map = Robolectric.buildActivity(ActivityMapPickerWeb.class, pick).setup().get();
        WebView web = map.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The map page is served by the stub backend and opened at the coordinates the posted ad
        // later carries.
        assertEquals("http://localhost:8765/CharsooghApp/MapAndroid?lat=35.6892&long=51.3890", url);
        // The page's own script: it hands the values of its hidden inputs to the bridge.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        ActivityMapPickerWeb.LocationJsBridge bridge = (ActivityMapPickerWeb.LocationJsBridge) shadowOf(web).getJavascriptInterface("HTMLOUT");
        // Submit is tapped before the bridge gets the values, and the screen still finishes with
        // them once the looper runs for a second.
        map.findViewById(R.id.card_submit).performClick();
        bridge.processLat(page.replaceAll("(?s).*id=\"lat-hidden\"[^>]*value=\"([^\"]*)\".*", "$1"));
        bridge.processLong(page.replaceAll("(?s).*id=\"long-hidden\"[^>]*value=\"([^\"]*)\".*", "$1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(map.isFinishing());
        // The map screen was built on its own, so its result is passed to the form by hand,
        // matched to the intent the form started.
        shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(form.getString(R.string.selected_item_), ((TextView) form.findViewById(R.id.is_map_selected)).getText().toString());

        JSONObject ad = new JSONObject(submit(backend, form).get("json"));
        assertEquals("Kia Pride 2014", ad.getString("title"));
        assertEquals("1", ad.getString("user_id"));
        assertEquals("1", ad.getString("city"));
        assertEquals("1250000", ad.getString("price"));
        assertEquals("11", ad.getString("place"));
        assertEquals("35.6892", ad.getString("lat"));
        assertEquals("51.3890", ad.getString("long"));
        assertEquals("on", ad.getString("_email_show"));
        // Every custom field is posted in field order with its type. The untouched color field is
        // still sent, with an empty value.
        assertEquals("[{\"meta_key\":\"brand\",\"value\":\"Kia\",\"type\":\"select\"},{\"meta_key\":\"year\",\"value\":\"2014\",\"type\":\"number\"},"
                + "{\"meta_key\":\"color\",\"value\":\"\",\"type\":\"text\"}]", ad.getJSONArray("metas").toString());
        waitFor("success dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains(form.getString(R.string.your_ad_submitted_successfullyyy)));
        latestDialog().findViewById(R.id.yes).performClick();
        // Confirming the success dialog closes the form.
        assertTrue(form.isFinishing());

        Intent archive = new Intent().putExtra("catId", "101").putExtra("title", "Cars");
        ActivityCatArchive cars = Robolectric.buildActivity(ActivityCatArchive.class, archive).setup().get();
        // The backend keeps the post, so the new ad shows up both in its category's list and in
        // the user's own ads.
        waitFor("archive", () -> texts(cars.getWindow().getDecorView()).contains("Kia Pride 2014"));
        MyAdsActivity mine = Robolectric.buildActivity(MyAdsActivity.class).setup().get();
        waitFor("my ads", () -> texts(mine.getWindow().getDecorView()).contains("Kia Pride 2014"));
    }

    @Test
    public void shortTextsAndEmptyRequiredFieldsAreRefused() {
        Backend backend = backend();
        login("1", "09120000001", "ali@example.com");
        ActivityNewAdvertise form = form("101", "Cars");
        // A three-letter title is refused before anything else is checked.
        fill(form, "Kia", "Good condition, one owner.", 0);
        form.findViewById(R.id.card_submit).performClick();
        assertEquals(form.getString(R.string.title_is_short), ShadowToast.getTextOfLatestToast());
        assertEquals(form.getString(R.string.title_is_short), form.titleEt.getError().toString());
        form.titleEt.setText("Kia Pride 2014");
        // Once the title passes, a four-letter description is refused next.
        form.descriptionEt.setText("Good");
        form.findViewById(R.id.card_submit).performClick();
        assertEquals(form.getString(R.string.description_is_short), ShadowToast.getTextOfLatestToast());
        form.descriptionEt.setText("Good condition, one owner.");
        NewAdvertiseTest.<EditText>field(form, 1, R.id.field_input_edit).setText("2014");
        // Year is filled but the required brand spinner is not, so the form refuses the post.
        form.findViewById(R.id.card_submit).performClick();
        assertEquals(form.getString(R.string.should_enter_force_fields), ShadowToast.getTextOfLatestToast());
        // The missing field's label turns red while the filled one keeps its value.
        assertEquals(Color.RED, NewAdvertiseTest.<TextView>field(form, 0, R.id.field_input_label).getCurrentTextColor());
        assertEquals("2014", NewAdvertiseTest.<EditText>field(form, 1, R.id.field_input_edit).getText().toString());
        // None of the three refused taps reached the backend.
        assertNull(lastRequest(backend, "postingData"));
    }

    @Test
    public void cityWithoutDistrictsPostsWithoutOne() throws Exception {
        JSONObject seed = seed();
        // Emptying Tehran's children leaves the user's city with no districts.
        seed.getJSONArray("cities").getJSONObject(0).put("children", new JSONArray()); // Tehran
        Backend backend = backendFrom(seed);
        login("1", "09120000001", "ali@example.com");
        ActivityNewAdvertise form = form("102", "Motorcycles");
        // The district picker stays hidden, and the post carries no "place" key, instead of an
        // empty one.
        assertEquals(View.GONE, form.findViewById(R.id.districtLL).getVisibility());
        form.titleEt.setText("Honda 150 for sale");
        form.descriptionEt.setText("Serviced last month.");
        assertFalse(new JSONObject(submit(backend, form).get("json")).has("place"));
    }

    static Uri photo(String name, int color) throws Exception {
        // Each name gives its own file in the app's cache, so several pictures can be picked at
        // once.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            paint(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Bitmap paint(int color) {
        // 1200 by 900 is larger than the 800 pixels the tests expect back, so the form's scaling
        // shows.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Runs each crop screen the form started and hands its result back. */
    static void crop(ActivityNewAdvertise form) {
        ShadowActivity.IntentForResult next;
        // Drains every activity the form started for a result, whatever the order.
        while ((next = shadowOf(form).getNextStartedActivityForResult()) != null) {
            // Only crop requests are run; anything else is skipped.
            if (next.requestCode != UCrop.REQUEST_CROP) continue;
            // Creating the crop screen is enough to produce a result, which is then handed back
            // under the crop's intent.
            Activity crop = Robolectric.buildActivity(UCropActivity.class, next.intent).create().get();
            shadowOf(form).receiveResult(next.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
    }

    @Test
    public void galleryPicturesAreUploadedUpToTheLimit() throws Exception {
        Backend backend = backend();
        login("1", "09120000001", "ali@example.com");
        ActivityNewAdvertise form = form("102", "Motorcycles");
        form.findViewById(R.id.addNewPicture).performClick();
        latestDialog().findViewById(R.id.gallery_card).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // Six pictures are picked: one red and five blue. The raw-uri clip holds the first, and
        // the rest are added after it.
        ClipData picked = ClipData.newRawUri("", photo("p0.png", Color.RED));
        for (int i = 1; i < 6; i++) picked.addItem(new ClipData.Item(photo("p" + i + ".png", Color.BLUE)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, result);
        crop(form);
        ImagesAdapter images = (ImagesAdapter) form.imagesRecycler.getAdapter();
        // The form counts uploads still in flight and the wait lasts until that count reaches
        // zero.
        waitFor("uploads", () -> form.pendingUploads == 0);
        // Only five of the six are kept, and each upload gave one id.
        assertEquals(5, images.getItemCount());
        assertEquals(5, images.imageIds.size());
        assertEquals(View.GONE, form.findViewById(R.id.progress_upload).getVisibility());
        layOut(form.imagesRecycler);
        ImageView thumb = form.imagesRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_thumb);
        // The 1200-pixel-wide picture comes back as a thumbnail 800 pixels wide.
        assertEquals(800, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // At the limit, a further add is refused with a toast.
        form.findViewById(R.id.addNewPicture).performClick();
        assertEquals(form.getString(R.string.maximum_images_selectedd), ShadowToast.getTextOfLatestToast());

        // Removing the first picture leaves four, and the remaining ids shift down.
        form.imagesRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_remove).performClick();
        assertEquals(4, images.getItemCount());
        fill(form, "Honda 150 for sale", "Serviced last month.", 1);
        Map<String, String> post = submit(backend, form);
        // The first remaining id is sent as the main image and the other three as a JSON array of
        // id strings.
        assertEquals(images.imageIds.get(0), post.get("main_image"));
        assertEquals(new JSONArray(images.imageIds.subList(1, 4)).toString(), post.get("images"));
        assertTrue(post.get("images").matches("\\[(\"\\d+\",?){3}]"));
    }

    @Test
    public void cameraPictureIsSentAsBase64WhenNotUploadedAtOnce() throws Exception {
        Backend backend = backend();
        // With upload type "off" pictures are not uploaded when picked. They travel inside the
        // post instead.
        login("1", "09120000001", "ali@example.com").setUploadType("off");
        ActivityNewAdvertise form = form("102", "Motorcycles");
        form.findViewById(R.id.addNewPicture).performClick();
        latestDialog().findViewById(R.id.camera_card).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its photo through the FileProvider uri it was given.
        try (OutputStream out = form.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            paint(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result has no data intent, so the form must read the photo from the uri it
        // gave.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        crop(form);
        assertEquals(1, form.imagesRecycler.getAdapter().getItemCount());
        fill(form, "Honda 150 for sale", "Serviced last month.", 1);
        Map<String, String> post = submit(backend, form);
        // No upload request was ever made; the picture went out as Base64 in main_image, and the
        // images list is empty.
        assertNull(lastRequest(backend, "uploadImage"));
        assertEquals("", post.get("images"));
        byte[] jpeg = Base64.decode(post.get("main_image"), Base64.DEFAULT);
        // The sent picture decodes to a height of 800.
        assertEquals(800, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
        waitFor("success dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains(form.getString(R.string.submitted_successfullyy_)));
    }

    @Test
    public void premiumCategoryGoesOnToTheUpgrade() throws Exception {
        Backend backend = backend();
        login("1", "09120000001", "ali@example.com");
        // Category 201 is a paid one in the seed data, so the payment card shows with a price
        // containing 100000.
        ActivityNewAdvertise form = form("201", "Apartments for sale");
        assertEquals(View.VISIBLE, form.findViewById(R.id.payment_card).getVisibility());
        assertTrue(form.paymentTv.getText().toString().contains("100000"));
        fill(form, "Sunny flat in Vanak", "Two rooms, fifth floor.", 0);
        NewAdvertiseTest.<Spinner>field(form, 0, R.id.field_input_spinner).setSelection(2);
        // Both required fields are filled so the post gets through the form's checks.
        NewAdvertiseTest.<EditText>field(form, 1, R.id.field_input_edit).setText("90");
        layOut(form.fieldsRecycler);
        shadowOf(Looper.getMainLooper()).idle();
        submit(backend, form);
        Intent upgrade = started(UpgradeActivity.class);
        // The post hands over to the upgrade screen, marked as a new ad, and the form closes.
        assertTrue(upgrade.getBooleanExtra("is_new", false));
        assertTrue(form.isFinishing());
        String postId = upgrade.getStringExtra("postId");
        Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup();
        // The upgrade screen then asks for the premium data of the same post id the form passed
        // on.
        assertEquals(postId, waitForRequest(backend, "getPostPremiumData").get("postId"));
    }
}
