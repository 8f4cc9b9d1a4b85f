/*
 * Robolectric tests cover ActivityCatArchive, the paged list of ads in one category, and
 * SortActivity, the filter screen it opens for a result. Each test places the app in a city with
 * startInCity and opens the archive with catId and title extras. Ads are read from the laid-out
 * rows. Filters are applied as on a device: the archive's filter button starts SortActivity, the
 * test builds that screen from the exact intent sent, changes spinners, fields, switches and
 * prices, submits, and hands the result back with receiveResult. The parameters the stub backend
 * recorded for getCatPosts and getCatFields show what the archive asked for after each step.
 */
package com.sytelor.app.charsoogh.activity;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.lastRequest;
import static com.sytelor.app.charsoogh.TestSupport.latestDialog;
import static com.sytelor.app.charsoogh.TestSupport.layOut;
import static com.sytelor.app.charsoogh.TestSupport.startInCity;
import static com.sytelor.app.charsoogh.TestSupport.texts;
import static com.sytelor.app.charsoogh.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The category archive (job 1) and its filter screen (job 2), opened as CategoryAdapter opens a leaf category. */
@RunWith(RobolectricTestRunner.class)
public class CatArchiveTest {
    /**
     * Holds the intent of the latest filter launch, set by openFilter. apply uses it to return the
     * result under the same request, so every apply must follow an openFilter.
     */
    private Intent filterIntent;

    /** As on a device, a spinner reports a new selection after its next layout, not inside setSelection. */
    @BeforeClass
    public static void realSpinnerSelection() {
        // The property is set once before the class and cleared after it, so other test classes
        // run with the default spinner behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void done() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aCategoryListsItsAdsAndScrollingLoadsPagesUntilAShortOne() {
        Backend backend = startInCity(0);
        ActivityCatArchive archive = open("101", "Cars");
        RecyclerView list = archive.findViewById(R.id.recycler_archive);
        waitFor("cars", () -> titles(list).size() == 5);
        assertEquals(List.of("Peugeot 206, 2015", "Kia Rio 2012", "Kia Cerato 2016", "Toyota Corolla 2018",
                "Saipa Pride 131, 2010"), titles(list));
        Map<String, String> first = posts(backend).get(0);
        // Page 1 of category 101 goes out with city -1 and the default price bounds, 0 and a long
        // run of nines, because no price is set yet.
        assertEquals("1|-1|101|0|99999999999999999999999", first.get("page") + "|" + first.get("city") + "|"
                + first.get("catId") + "|" + first.get("min") + "|" + first.get("max"));
        assertTrue(texts(archive.findViewById(R.id.toolbar_ll)).contains("Cars"));

        // all categories (25 ads): each scroll to the end asks for the next page, the short third one ends paging
        SortActivity filter = openFilter(archive);
        // Choosing all categories sends catId -1 from then on.
        pick(filter.findViewById(R.id.cat_spinner), filter.getString(R.string.all_categories));
        apply(archive, filter);
        waitFor("three pages", () -> titles(list).size() == 25);
        // One more layout after all 25 ads have arrived would fire a fourth request if paging had
        // not stopped. The list below proves that no such request went out.
        titles(list);
        List<String> pages = new ArrayList<>();
        for (Map<String, String> r : posts(backend)) pages.add(r.get("catId") + ":" + r.get("page"));
        // The first entry is the Cars page 1. The short third page of all categories ends paging.
        assertEquals(List.of("101:1", "-1:1", "-1:2", "-1:3"), pages);
    }

    @Test
    public void anEmptyCategoryShowsNoItemsAndAFailedFirstPageIsRetried() {
        Backend backend = startInCity(2);
        // Category 402 has no ads in this city, so the no-item view shows and the list is hidden.
        ActivityCatArchive empty = open("402", "Tutoring");
        waitFor("no-item view", () -> empty.findViewById(R.id.ll_no_item).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.recycler_archive).getVisibility());

        // With the backend down the first page fails and the error view shows. A new backend and a
        // tap on retry resend page 1 of category 101, which here holds only "Kia Rio 2012", and
        // success hides the error view again.
        backend.stop();
        ActivityCatArchive archive = open("101", "Cars");
        waitFor("retry view", () -> archive.findViewById(R.id.error_ll).getVisibility() == View.VISIBLE);
        Backend again = backend();
        archive.findViewById(R.id.retry).performClick();
        RecyclerView list = archive.findViewById(R.id.recycler_archive);
        waitFor("retried page", () -> titles(list).equals(List.of("Kia Rio 2012")));
        assertEquals("1|101", posts(again).get(0).get("page") + "|" + posts(again).get(0).get("catId"));
        assertEquals(View.GONE, archive.findViewById(R.id.error_ll).getVisibility());
    }

    @Test
    public void chosenFiltersComeBackAndOnlyMatchingAdsShow() throws Exception {
        Backend backend = startInCity(1);
        ActivityCatArchive archive = open("101", "Cars");
        RecyclerView list = archive.findViewById(R.id.recycler_archive);
        waitFor("cars", () -> titles(list).size() == 3);

        SortActivity filter = openFilter(archive);
        // Spinner items are String arrays whose index 1 is the label, and subcategories are
        // labelled with a leading "- ". The filter starts on the archive's own category.
        assertEquals("- Cars", ((String[]) ((Spinner) filter.findViewById(R.id.cat_spinner)).getSelectedItem())[1]);
        EditText min = filter.findViewById(R.id.min_price), max = filter.findViewById(R.id.max_price);
        assertEquals("|", min.getText() + "|" + max.getText());
        String form = texts(filter.findViewById(R.id.recyclerViewFields));
        // The form holds the fields of Cars only, Brand and Year, and not the Color field of
        // another category.
        assertTrue(form, form.contains("Brand") && form.contains("Year") && !form.contains("Color"));
        filter.findViewById(R.id.card_picker_district).performClick();
        tapRow(latestDialog().findViewById(R.id.recyclerDistrict), "Vanak");
        latestDialog().findViewById(R.id.submit_card).performClick();
        min.setText("500000000");
        max.setText("700000000");
        // The price field shows thousands separators as the digits are typed, but the request
        // below carries plain digits. Vanak is sent as districtId 11.
        assertEquals("500,000,000", min.getText().toString());
        apply(archive, filter);
        waitFor("Vanak, 500,000,000 to 700,000,000", () -> titles(list).equals(List.of("Kia Cerato 2016")));
        Map<String, String> filtered = lastRequest(backend, "getCatPosts");
        assertEquals("11|500000000|700000000", filtered.get("districtId") + "|" + filtered.get("min") + "|" + filtered.get("max"));

        // reopened with those filters; the price is cleared, featured and picture only are turned on
        filter = openFilter(archive);
        min = filter.findViewById(R.id.min_price);
        max = filter.findViewById(R.id.max_price);
        // Reopening brings the earlier prices and district back through the launch intent, and the
        // district label shows the selected string instead of a name.
        assertEquals("500,000,000|700,000,000", min.getText() + "|" + max.getText());
        assertEquals(filter.getString(R.string.selected), ((TextView) filter.findViewById(R.id.selected_district)).getText());
        // Emptying both prices restores the default bounds. The featured switch is sent as "true",
        // and the picture switch as hasTumbnail "yes".
        min.setText("");
        max.setText("");
        filter.findViewById(R.id.switch_featured).performClick();
        filter.findViewById(R.id.switch_picture).performClick();
        apply(archive, filter);
        waitFor("featured with picture in Vanak", () -> titles(list).equals(List.of("Peugeot 206, 2015")));
        Map<String, String> sent = lastRequest(backend, "getCatPosts");
        assertEquals("true|yes|11|0|99999999999999999999999", sent.get("featured") + "|" + sent.get("hasTumbnail")
                + "|" + sent.get("districtId") + "|" + sent.get("min") + "|" + sent.get("max"));

        // a field value that no ad has
        filter = openFilter(archive);
        assertTrue(((Switch) filter.findViewById(R.id.switch_featured)).isChecked());
        choose(field(filter, "Brand"), "Saipa");
        apply(archive, filter);
        waitFor("no-item view", () -> archive.findViewById(R.id.ll_no_item).getVisibility() == View.VISIBLE);
        // field_data is a JSON array of meta_key and selected_value pairs, and the Brand field is
        // sent under meta_key brand.
        JSONArray fields = new JSONArray(lastRequest(backend, "getCatPosts").get("field_data"));
        assertEquals("brand=Saipa", fields.getJSONObject(0).getString("meta_key") + "="
                + fields.getJSONObject(0).getString("selected_value"));
    }

    @Test
    public void anotherCategoryBringsItsOwnFieldsAndDropsTheOldOnes() throws Exception {
        Backend backend = startInCity(1);
        ActivityCatArchive archive = open("101", "Cars");
        RecyclerView list = archive.findViewById(R.id.recycler_archive);
        waitFor("cars", () -> titles(list).size() == 3);

        SortActivity filter = openFilter(archive);
        // Brand is set to Kia on Cars before switching to Motorcycles. Once the new form is ready
        // it holds only Year, so the Kia choice must not be sent.
        choose(field(filter, "Brand"), "Kia");
        pick(filter.findViewById(R.id.cat_spinner), "- Motorcycles");
        ready(filter);
        assertEquals("Year\n", texts(filter.findViewById(R.id.recyclerViewFields)));
        ((EditText) field(filter, "Year").findViewById(R.id.row_edit)).setText("2020");
        apply(archive, filter);
        waitFor("motorcycles of 2020", () -> titles(list).equals(List.of("Honda 125 motorcycle")));
        assertEquals("102", lastRequest(backend, "getCatPosts").get("catId"));
        // Only the year field goes out, with its type number, and catId follows the new category,
        // 102.
        assertEquals("[{\"meta_key\":\"year\",\"selected_value\":\"2020\",\"type\":\"number\"}]", lastRequest(backend, "getCatPosts").get("field_data"));
        assertTrue(texts(archive.findViewById(R.id.toolbar_ll)).contains("Motorcycles"));

        // Vehicles has no search fields: the motorcycle year must not come back with it
        filter = openFilter(archive);
        // Reopening shows the Year value 2020 again.
        assertTrue(texts(filter.findViewById(R.id.recyclerViewFields)).contains("2020"));
        pick(filter.findViewById(R.id.cat_spinner), "Vehicles");
        ready(filter);
        // Switching to Vehicles fetches its fields for catId 100. It has none, so getCatPosts goes
        // out with no field_data key at all, and its list mixes cars with the motorcycle.
        assertEquals("100", lastRequest(backend, "getCatFields").get("catId"));
        apply(archive, filter);
        waitFor("vehicles", () -> titles(list).size() == 4);
        assertEquals(List.of("Peugeot 206, 2015", "Honda 125 motorcycle", "Kia Cerato 2016", "Toyota Corolla 2018"), titles(list));
        assertNull(lastRequest(backend, "getCatPosts").get("field_data"));
    }

    /**
     * Builds the archive from the same two extras that a tap on a leaf category passes.
     */
    private static ActivityCatArchive open(String catId, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCatArchive.class)
                .putExtra("catId", catId).putExtra("title", title);
        return Robolectric.buildActivity(ActivityCatArchive.class, intent).setup().get();
    }

    /** Taps the archive's filter button and starts the filter screen with the intent the archive sent. */
    private SortActivity openFilter(ActivityCatArchive archive) {
        archive.findViewById(R.id.sort_card).performClick();
        // The archive must start the filter screen for a result. Its intent is kept for apply.
        filterIntent = shadowOf(archive).getNextStartedActivityForResult().intent;
        SortActivity filter = Robolectric.buildActivity(SortActivity.class, filterIntent).setup().get();
        ready(filter);
        return filter;
    }

    /** Waits until the filter screen has its fields. */
    private static void ready(SortActivity filter) {
        waitFor("filter form", () -> filter.findViewById(R.id.loading_ll).getVisibility() != View.VISIBLE);
    }

    /** Submits the filter screen and hands its result back to the archive. */
    private void apply(ActivityCatArchive archive, SortActivity filter) {
        filter.findViewById(R.id.card_submit).performClick();
        // Submitting must finish the filter screen with RESULT_OK before its result intent is
        // passed on.
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(archive).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    /** Opens a spinner's searchable list as a tap does, and taps the row with this label. */
    static void pick(View spinner, String label) {
        long now = System.currentTimeMillis();
        // A single ACTION_UP at the spinner's corner opens its searchable dialog, as a tap does.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        RecyclerView rows = latestDialog().findViewById(R.id.recyclerDistrict);
        // The dialog shows its rows in either recyclerDistrict or recyclerCity, so whichever
        // exists is used.
        tapRow(rows != null ? rows : latestDialog().findViewById(R.id.recyclerCity), label);
        assertFalse(latestDialog().isShowing());
        // Under the real spinner selection the choice is reported only after the next layout, so
        // this waits until no layout is pending.
        waitFor("selection of " + label, () -> !spinner.isLayoutRequested());
    }

    static void tapRow(RecyclerView list, String text) {
        // Rows become children only after layout. The text of each row ends in a newline, hence
        // the label plus "\n" in the comparison.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).equals(text + "\n")) {
                list.getChildAt(i).performClick();
                // Idling runs the work the click posted before the caller goes on. If no row
                // matches, the error lists the rows that were there.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    private static View field(SortActivity filter, String label) {
        RecyclerView rows = filter.findViewById(R.id.recyclerViewFields);
        // Only laid-out children are searched, and a field is matched by the exact text of its
        // row_label.
        layOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label))
                return rows.getChildAt(i);
        throw new AssertionError("no field " + label);
    }

    private static void choose(View field, String option) {
        Spinner spinner = field.findViewById(R.id.row_spinner);
        // Every matching item is selected in turn, so with duplicates the last one wins.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(option)) spinner.setSelection(i);
        // Laying out the parent list and idling lets the spinner report its selection before the
        // form is submitted.
        layOut((RecyclerView) field.getParent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Titles of the rows of the list, laid out as when scrolled to its end. */
    private static List<String> titles(RecyclerView list) {
        // Laying out may fire the next page, so each call can change the requests the backend has
        // recorded. Rows without row_title are skipped.
        layOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            if (title != null) out.add(title.getText().toString());
        }
        return out;
    }

    private static List<Map<String, String>> posts(Backend backend) {
        List<Map<String, String>> out = new ArrayList<>();
        // Keeps only getCatPosts requests, in the order the backend recorded them.
        for (Map<String, String> r : backend.requests()) if ("getCatPosts".equals(r.get("action"))) out.add(r);
        return out;
    }

}
