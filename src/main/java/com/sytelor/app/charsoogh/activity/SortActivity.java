/*
 * Collects search filters (district, price range, featured and picture switches, category, search
 * text and per-category fields) and returns them as string extras on a RESULT_OK intent when the
 * submit card is tapped. onCreate binds the views, builds the district list for the configured
 * city from the stored cities JSON, restores earlier filter values from the incoming extras, and
 * flattens the stored category tree into the spinner's list. Selecting a category other than the
 * first row sets categoryId and calls loadFields, which POSTs a getCatFields request and fills
 * fieldsRecycler, prefilled from fieldsData when it is set. setDistrictSelection takes the
 * multi-choice dialog's result and stores it in districtId, which the submit handler reads.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.PriceTextWatcher;

import app.ui.common.list.adapter.CategorySpinnerAdapter;
import app.ui.common.list.adapter.DistrictAdapter;
import app.ui.common.list.adapter.FieldsAdapter2;
import app.ui.common.list.adapter.MultiChoiceAdapter;
import app.ui.common.list.model.FieldItem;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SortActivity extends ToolbarActivity {
    /**
     * View references, all assigned by findViewById in onCreate right after setContentView, so
     * they are null before that point.
     */
    LinearLayout districtLayout;
    Switch featuredSwitch;
    Switch pictureSwitch;
    Spinner categorySpinner;
    TextView districtText;
    TextView district2Text;
    EditText searchItemEdit;
    CardView submitCard;
    CardView districtPickerCard;
    LinearLayout fieldsLayout;
    RecyclerView fieldsRecycler;
    EditText minPriceEdit, maxPriceEdit;
    LinearLayout priceLayout;

    /**
     * Stays null unless the caller passed search=yes together with a search_item extra; submit
     * only returns search_item while this is non-null, and onCreate calls loadFields at its end
     * only while it is null.
     */
    String searchItem = null;
    /**
     * Null means no category is chosen, and loadFields then sends no request; the spinner listener
     * sets it from the id in index 0 of the selected row.
     */
    String categoryId = null;
    /**
     * Saved field values, taken from the fields_data extra or from the last submit; loadFields
     * turns each entry into a FieldItem to prefill the adapter, and a later category change clears
     * it.
     */
    JSONArray fieldsData = null;
    /**
     * Defaults for the price range; onCreate overwrites them from extras and the submit handler
     * overwrites them from the edit texts.
     */
    String minPrice = "0";
    String maxPrice = "999999999";
    /**
     * Counts non-zero spinner selections, so only the first one keeps fieldsData for prefilling
     * and every later one clears it before loadFields runs.
     */
    int selectionCount = 0;

    /**
     * Empty means no district; otherwise it holds one district id or several joined by
     * setDistrictSelection.
     */
    String districtId = "";

    /**
     * Builds a POST request for the fields of categoryId but only queues it when categoryId is
     * non-null; otherwise it just hides the status views. The price row's visibility is set in the
     * same call, before and independent of the network result.
     */
    private void loadFields () {
        Request<String> request = new StringRequest (Request.Method.POST, General.getInstance ().buildUrl (), new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                // Clears the loading state from showLoading first, so it is gone whether parsing
                // below succeeds or the catch shows the retry view.
                hideStatusViews ();
                try {
                    JSONObject object = new JSONObject (response);
                    JSONArray allFields = object.getJSONArray ("fields");
                    List<JSONObject> objectsToKeep = new ArrayList<> ();
                    for (int i = 0; i < allFields.length (); ++i) {
                        JSONObject rec = allFields.getJSONObject (i);
                        try {
                            // A missing or JSON-null only_admin counts as empty, so such a field
                            // is kept when in_search is yes in any case; for example {only_admin:
                            // null, in_search: "YES"} is kept and {only_admin: "yes", in_search:
                            // "yes"} is dropped. A record without in_search throws and is skipped
                            // by the empty catch.
                            String onlyAdmin = "";
                            if (!rec.isNull ("only_admin")) {
                                onlyAdmin = rec.get ("only_admin").toString ();
                            }
                            if (!onlyAdmin.equalsIgnoreCase ("yes")) {
                                if (rec.get ("in_search").toString ().equalsIgnoreCase ("yes")) {
                                    objectsToKeep.add (rec);
                                }
                            }
                        } catch (Exception ex) {}
                    }
                    if (objectsToKeep.size () > 0) {
                        fieldsRecycler.setVisibility (View.VISIBLE);
                        FieldsAdapter2 adapter;
                        // Without saved values the adapter gets only the field definitions;
                        // otherwise each saved entry becomes a FieldItem built from its meta_key,
                        // type and selected_value plus two empty strings.
                        if (fieldsData == null) {
                            adapter = new FieldsAdapter2 (SortActivity.this, objectsToKeep);
                        } else {
                            List<FieldItem> fields = new ArrayList<> ();
                            for (int i2 = 0; i2 < fieldsData.length (); i2 ++) {
                                JSONObject savedField = fieldsData.getJSONObject (i2);
                                fields.add (new FieldItem (savedField.get ("meta_key").toString (), savedField.get ("type").toString (), savedField.get ("selected_value").toString (), "", ""));
                            }
                            adapter = new FieldsAdapter2 (SortActivity.this, objectsToKeep, fields);
                        }
                        fieldsRecycler.setAdapter (null);
                        fieldsRecycler.setAdapter (adapter);
                        fieldsRecycler.setLayoutManager (new LinearLayoutManager (SortActivity.this, LinearLayoutManager.VERTICAL, false));
                    } else {
                        // With no searchable fields the list is hidden and its adapter removed, so
                        // the submit handler's adapter check sends no fields_data.
                        fieldsRecycler.setVisibility (View.GONE);
                        fieldsRecycler.setAdapter (null);
                    }
                } catch (Exception ex) {
                    // Any parse error, such as a body that is not JSON, a missing fields key or a
                    // saved entry lacking meta_key, type or selected_value, shows the retry view,
                    // which reruns loadFields with whatever categoryId is current then.
                    showErrorWithRetry (new Runnable() { @Override public void run() { loadFields (); } });
                }
            }
        }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorWithRetry (new Runnable() { @Override public void run() { loadFields (); } });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<> ();
                params.put ("action", "getCatFields");
                // catId is only added when a category is set; the request is never queued
                // otherwise, so this guard only matters if that changes.
                if (categoryId != null) {
                    params.put ("catId", categoryId);
                }
                return params;
            }
        };
        if (categoryId != null) {
            showLoading ();
            // Caching is turned off so each category change fetches the field list again.
            request.setShouldCache (false);
            General.getInstance ().addToRequestQueue (request);
        } else {
            hideStatusViews ();
        }
        if (categoryId != null) {
            // When General.containsItem returns true for this category the price row is hidden and
            // both edits are emptied, so the submit handler finds empty text and returns no price
            // extras.
            if (General.containsItem (this, categoryId))
            {
                priceLayout.setVisibility (View.GONE);
                minPriceEdit.setText ("");
                maxPriceEdit.setText ("");
            } else {
                priceLayout.setVisibility (View.VISIBLE);
            }
        }
        // Runs after the category check so the settings switch hides the price row whatever the
        // category decided.
        if (settings.getPriceFilterRemove ().equalsIgnoreCase ("on")) {
            priceLayout.setVisibility (View.GONE);
        }
    }

    /**
     * Single-choice dialog that lists the given id and title pairs through a DistrictAdapter; in
     * this file it is opened from the category spinner's touch listener with the category list.
     */
    private void showDistrictDialog (List<String[]> provinces) {
        Dialog districtDialog = new Dialog (this);
        districtDialog.setContentView (R.layout.select_district_dialog);
        EditText editText = (EditText) districtDialog.findViewById (R.id.editText_dialog);
        RecyclerView recyclerView = (RecyclerView) districtDialog.findViewById (R.id.recyclerDistrict);
        editText.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is attached only after this watcher is added, so the null check
                // covers text changes before that; empty text restores the full list instead of
                // filtering on an empty string.
                if (recyclerView.getAdapter () != null) {
                    DistrictAdapter adapter = (DistrictAdapter) recyclerView.getAdapter ();
                    if (s.toString ().length () == 0) {
                        adapter.resetFilter ();
                    } else {
                        adapter.filter (s.toString ());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        recyclerView.setLayoutManager (new LinearLayoutManager (this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter (new DistrictAdapter (this, provinces, districtDialog));
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        districtDialog.getWindow ().setBackgroundDrawable (new ColorDrawable (android.graphics.Color.TRANSPARENT));
        districtDialog.show ();
    }

    /**
     * Multi-choice dialog over id and title pairs; selectedIds is the current districtId string,
     * passed to the adapter as the preselection. Tapping the dialog's submit card hands the
     * adapter's selected ids to setDistrictSelection and closes the dialog.
     */
    private void showMultiChoiceDialog (List<String[]> provinces, String selectedIds) {
        Dialog districtDialog = new Dialog (this);
        districtDialog.setContentView (R.layout.multichoice_select_dialog);
        RecyclerView recyclerView = districtDialog.findViewById (R.id.recyclerDistrict);
        recyclerView.setLayoutManager (new LinearLayoutManager (SortActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter (new MultiChoiceAdapter (this, provinces, districtDialog, selectedIds));
        CardView submitBtnCard = districtDialog.findViewById (R.id.submit_card);
        // The setting is stored without a leading hash, so one is prefixed before parsing; a value
        // like 3F51B5 becomes #3F51B5.
        submitBtnCard.setCardBackgroundColor (Color.parseColor ("#" + settings.getPrimaryColor ()));
        districtDialog.findViewById (R.id.submit_card).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                MultiChoiceAdapter adapter = ((MultiChoiceAdapter) recyclerView.getAdapter ());
                List<String> selected = adapter.getSelected ();
                setDistrictSelection (selected);
                districtDialog.dismiss ();
            }
        });
        AutoCompleteTextView autoCompleteTextView = districtDialog.findViewById (R.id.auto_complete_actv);
        // Suggestions are the titles at index 1 in the same order as provinces, so a match at
        // index i is also row i of the recycler list used for scrolling.
        String[] items = new String[provinces.size ()];
        ImageView searchIcon = districtDialog.findViewById (R.id.iv_go_search);

        for (int i = 0; i < provinces.size (); i++) {
            items [i] = provinces.get (i)[1];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<> (this, android.R.layout.simple_dropdown_item_1line, items);
        autoCompleteTextView.setAdapter (adapter);
        // Picking a suggestion looks up the first province whose title matches it
        // case-insensitively, checks that id in the list, shows a toast, scrolls the row to the
        // top, hides the keyboard and clears the box; the break means only the first of duplicate
        // titles is checked.
        autoCompleteTextView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition (position);
                for (int i = 0; i < provinces.size (); i ++) {
                    if (provinces.get (i)[1].equalsIgnoreCase (selectedItem)) {
                        String itemId = provinces.get (i)[0];
                        ((MultiChoiceAdapter)recyclerView.getAdapter ()).setChecked (true, itemId);
                        Toast.makeText (SortActivity.this, selectedItem + " انتخاب گردید.", Toast.LENGTH_SHORT) .show ();
                        ((LinearLayoutManager)recyclerView.getLayoutManager ()).scrollToPositionWithOffset (i, 0);
                        InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow (autoCompleteTextView.getWindowToken (), 0);
                        autoCompleteTextView.setText ("");
                        break;
                    }
                }
            }
        });
        districtDialog.getWindow ().setBackgroundDrawable (new ColorDrawable (android.graphics.Color.TRANSPARENT));
        districtDialog.show ();
    }

    /**
     * Selects the first row whose id at index 0 matches case-insensitively; with no match, or
     * before the spinner is bound, the selection is left unchanged.
     */
    public void selectCategoryById (List<String[]> categories, String categoryId) {
        if (categorySpinner != null) {
            for (int i = 0; i < categories.size (); i ++) {
                if (categories.get (i)[0].equalsIgnoreCase (categoryId)) {
                    categorySpinner.setSelection (i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.sort_activity);

        // setupToolbar receives the activity and two strings; settings, hideSearchIcon and the
        // status-view methods used in this file come from ToolbarActivity.
        this.setupToolbar (SortActivity.this, getString (R.string.add_filter), getString (R.string.professional_filter));

        districtLayout = findViewById (R.id.districtLL);
        featuredSwitch = findViewById (R.id.switch_featured);
        pictureSwitch = findViewById (R.id.switch_picture);
        categorySpinner = findViewById (R.id.cat_spinner);
        districtText = findViewById (R.id.district_tv);
        district2Text = findViewById (R.id.district_2_tv);
        searchItemEdit = findViewById (R.id.search_item_et);
        submitCard = findViewById (R.id.card_submit);
        districtPickerCard = findViewById (R.id.card_picker_district);
        fieldsLayout = findViewById (R.id.fields_sort_ll);
        fieldsRecycler = findViewById (R.id.recyclerViewFields);
        minPriceEdit = findViewById (R.id.min_price);
        maxPriceEdit = findViewById (R.id.max_price);
        priceLayout = findViewById (R.id.priceLL);
        // Both edits get a PriceTextWatcher with the English locale and 0; any exception while
        // attaching them is swallowed so the screen still opens.
        try {
            minPriceEdit.addTextChangedListener (new PriceTextWatcher (minPriceEdit, Locale.ENGLISH, 0));
            maxPriceEdit.addTextChangedListener (new PriceTextWatcher (maxPriceEdit, Locale.ENGLISH, 0));
        } catch (Exception ex) {}
        districtPickerCard.setCardBackgroundColor (Color.parseColor ("#" + settings.getPrimaryColor ()));
        submitCard.setCardBackgroundColor (Color.parseColor ("#" + settings.getPrimaryColor ()));
        // Shows the district picker only when a city is configured (not -1) and the stored cities
        // JSON has an entry with that id and at least one child; every other case, including a
        // JSON error, hides districtLL.
        try {
            if (!settings.getCity ().equalsIgnoreCase ("-1")) {
                String data = settings.getAllCities ();
                JSONArray array = new JSONArray (data);
                List<String[]> districts = new ArrayList<> ();
                if (array.length () > 0) {
                    for (int i = 0; i < array.length (); i ++) {
                        JSONObject object = array.getJSONObject (i);
                        // Cities whose id differs are skipped; the break after the first match
                        // means a duplicate city id never adds its children twice.
                        if (!(object.get ("id").toString ().equalsIgnoreCase (settings.getCity ()))) continue;
                        // found
                        JSONArray districtsJSONArray = object.getJSONArray ("children");
                        for (int a = 0; a < districtsJSONArray.length (); a ++) {
                            districts.add (new String [] { districtsJSONArray.getJSONObject (a).get ("id").toString (), districtsJSONArray.getJSONObject (a).get ("title").toString () });
                        }
                        break;
                    }
                    if (districts.size () > 0) {
                        // The listener reads districtId when clicked, not when attached, so the
                        // dialog always preselects the last confirmed selection.
                        districtPickerCard.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                showMultiChoiceDialog (districts, districtId);
                            }
                        });
                    } else {
                        findViewById (R.id.districtLL).setVisibility (View.GONE);
                    }
                } else {
                    findViewById (R.id.districtLL).setVisibility (View.GONE);
                }
            } else {
                findViewById (R.id.districtLL).setVisibility (View.GONE);
            }
        } catch (Exception ex) {
            findViewById (R.id.districtLL).setVisibility (View.GONE);
        }



        ///// IF ADV IS PROVINCE VERSION


        if (settings.getCityType ().equalsIgnoreCase ("province")) {
            districtText.setText (getString (R.string.select_city));
            district2Text.setText (getString (R.string.city_of_advv));
        }
        this.hideSearchIcon ();
        submitCard.setCardBackgroundColor (Color.parseColor ("#" + settings.getPrimaryColor ()));
        findViewById (R.id.card_submit).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each extra is added only when its section applies, so the caller sees only the
                // filters the user could set on this screen.
                Intent returnIntent = new Intent();
                // districtId is returned only while the district row is visible and non-empty, so
                // a hidden picker never sends a stale value.
                if (districtLayout.getVisibility () == View.VISIBLE) {
                    if (districtId != null) {
                        if (districtId.length () > 0) {
                            returnIntent.putExtra("districtId", districtId);
                        }
                    }
                }
                // The text passes through convertDigits, is trimmed and loses its commas, so
                // 1,500,000 becomes 1500000. Text longer than 12 characters is replaced by
                // 999999999999, so 1234567890123 (13 characters) is sent as 999999999999; only
                // values above -1 after parsing are returned.
                String minPrice2 = General.getInstance().convertDigits(minPriceEdit.getText ().toString ()).trim ();
                if (minPrice2.contains (",")) {
                    minPrice2 = minPrice2.replace (",", "");
                }
                if (minPrice2.length () > 0) {
                    if (minPrice2.length () > 12) {
                        minPrice = "999999999999";
                    } else {
                        minPrice = minPrice2;
                    }
                    if (Double.parseDouble (minPrice) > -1) {
                        returnIntent.putExtra("min_price", "" + minPrice);
                    }
                }
                // Same normalisation as the minimum price: digit conversion, trim, comma removal
                // and the 12-character cap, applied to the maximum price edit.
                String maxPrice2 = General.getInstance().convertDigits(maxPriceEdit.getText ().toString ()).trim ();
                if (maxPrice2.contains (",")) {
                    maxPrice2 = maxPrice2.replace (",", "");
                }
                if (maxPrice2.length () > 0) {
                    if (maxPrice2.length () > 12) {
                        maxPrice = "999999999999";
                    } else {
                        maxPrice = maxPrice2;
                    }
                    if (Double.parseDouble (maxPrice) > -1) {
                        returnIntent.putExtra("max_price", "" + maxPrice);
                    }
                }
                if (featuredSwitch.isChecked ()) {
                    returnIntent.putExtra("featured", "true");
                }
                // Returns the id at index 0 of the chosen row, so the first row sends the literal
                // string false for all categories.
                if (findViewById (R.id.category_ll).getVisibility () == View.VISIBLE) {
                    if (categorySpinner.getAdapter () != null) {
                        String[] selected = (String[]) categorySpinner.getSelectedItem();
                        returnIntent.putExtra("category", selected[0]);
                    }
                }
                if (pictureSwitch.isChecked ()) {
                    returnIntent.putExtra("picture", "true");
                }
                // The search text is only returned while the search row is visible and a search
                // item was passed in, and it is reread from the edit so user changes are sent.
                if (findViewById (R.id. searchItemLL).getVisibility () == View.VISIBLE) {
                    if (searchItem != null) {
                        searchItem = searchItemEdit.getText ().toString ();
                        returnIntent.putExtra("search_item", searchItem);
                    }
                }
                // fields of the category
                if (fieldsLayout.getVisibility () == View.VISIBLE && fieldsRecycler.getAdapter () != null && fieldsRecycler.getAdapter ().getItemCount () > 0) {
                    FieldsAdapter2 fieldsAdapter = (FieldsAdapter2) fieldsRecycler.getAdapter ();
                    JSONArray fieldsJSONArray = new JSONArray ();
                    for (FieldItem fieldItem: fieldsAdapter.getItems ()) {
                        try {
                            JSONObject fieldJson = new JSONObject ();
                            fieldJson.put ("meta_key", fieldItem.metaKey);
                            if (fieldItem.selectedValue.trim().equalsIgnoreCase ("") || fieldItem.selectedValue.trim ().replace (",", "").length () == 0 || fieldItem.selectedValue.trim ().equalsIgnoreCase (getResources ().getString (R.string.none_matter))) {
                                fieldJson.put ("selected_value", "");
                            } else {
                                // Fields marked numeric go through General.convertDigits before
                                // being sent; other fields are sent as typed.
                                if (fieldItem.isNumeric.equalsIgnoreCase ("yes")) {
                                    fieldJson.put("selected_value", General.getInstance().convertDigits(fieldItem.selectedValue));
                                } else {
                                    fieldJson.put("selected_value", fieldItem.selectedValue);
                                }
                            }
                            fieldJson.put ("type", fieldItem.type);
                            fieldsJSONArray.put (fieldJson);
                        } catch (Exception ex) {}
                    }
                    if (fieldsJSONArray.length () > 0) {
                        fieldsData = fieldsJSONArray;
                        returnIntent.putExtra("fields_data", fieldsJSONArray.toString ());
                    }
                }
                // The result is set before finish so the caller receives it in its result
                // callback.
                setResult (RESULT_OK, returnIntent);
                finish ();
            }
        });
        // Without any extras the else branch turns both switches off and hides the category row,
        // leaving categoryId null.
        if (getIntent ().getExtras () != null) {
            if (getIntent ().getExtras ().getString ("min_price") != null) {
                try {
                    minPrice = getIntent ().getExtras ().getString ("min_price");
                    // A stored minimum of zero shows an empty edit; text that is not a number
                    // resets minPrice to 0 and also leaves the edit empty.
                    if (Double.parseDouble (minPrice)  != 0) {
                        minPrice = General.getInstance().convertDigits("" + minPrice);
                        minPriceEdit.setText ("" + minPrice);
                    } else {
                        minPriceEdit.setText ("");
                    }
                } catch (Exception ex) {
                    minPrice = "0";
                    minPriceEdit.setText ("");
                }
            }
            if (getIntent ().getExtras ().getString ("max_price") != null) {
                try {
                    maxPrice = getIntent ().getExtras ().getString ("max_price");
                    // A maximum of 23 or more characters is treated as no upper limit and leaves
                    // the edit empty; the catch falls back to the 23-digit no-limit value, which
                    // also has 23 characters.
                    if (maxPrice.length () < 23) {
                        maxPrice = General.getInstance().convertDigits("" + maxPrice);
                        maxPriceEdit.setText ("" + maxPrice);
                    } else {
                        maxPriceEdit.setText ("");
                    }
                } catch (Exception ex) {
                    maxPrice = "99999999999999999999999";
                    maxPriceEdit.setText ("");
                }
            }
            // Only the presence of the extra matters, so any value checks the switch; note the
            // picture switch is restored from hasThumb while submit returns it as picture.
            if (getIntent ().getExtras ().getString ("featured") != null) {
                featuredSwitch.setChecked (true);
            } else {
                featuredSwitch.setChecked (false);
            }
            // The label only reads selected; the id list itself stays in districtId until the
            // dialog replaces it.
            if (getIntent().getExtras().getString("districtId") != null) {
                districtId = getIntent().getExtras().getString("districtId");
                ((TextView) findViewById (R.id.selected_district)).setText (getString (R.string.selected));
            }
            if (getIntent ().getExtras ().getString ("hasThumb") != null) {
                pictureSwitch.setChecked (true);
            } else {
                pictureSwitch.setChecked (false);
            }
            // The search row is shown only when search equals yes, ignoring case; otherwise it
            // stays hidden and searchItem stays null.
            if (getIntent ().getExtras ().getString ("search") == null || (!getIntent ().getExtras ().getString ("search").equalsIgnoreCase ("yes"))) {
                findViewById (R.id. searchItemLL).setVisibility (View.GONE);
            } else {
                findViewById (R.id. searchItemLL).setVisibility (View.VISIBLE);
                searchItem = getIntent ().getExtras ().getString ("search_item");
                searchItemEdit.setText (searchItem);
            }
            categorySpinner.setVisibility (View.VISIBLE);
            // Row 0 is the all-categories entry with id false, which the spinner listener treats
            // as no category.
            final List<String[]> categories = new ArrayList<> ();
            categories.add (new String[]{"false", getString (R.string.all_categories)});
            final String categoriesJSON = settings.getIndex ();
            // Reset first so a category from an earlier run is not kept when the extra is absent.
            categoryId = null;
            if (getIntent ().getExtras ().getString ("category") != null) {
                categoryId = getIntent ().getExtras ().getString ("category");
            }
            // Flattens up to five levels, each deeper level prefixed with one more dash; top A
            // with child B with child C gives rows 0 all, 1 A, 2 - B, 3 -- C.
            // selectedCategoryIndex ends on the last row whose id matches categoryId. A top-level
            // entry without children throws to the outer catch, which hides the whole category
            // row.
            try {
                JSONObject jsonObject = new JSONObject (categoriesJSON);
                JSONArray categoriesArray = jsonObject.getJSONArray ("categories");
                int selectedCategoryIndex = 0;
                for (int i = 0; i < categoriesArray.length (); i ++) {
                    JSONObject categoryObject = categoriesArray.getJSONObject (i);
                    categories.add (new String[]{categoryObject.get ("id").toString(), categoryObject.get ("title").toString()});
                    if (categoryObject.get ("id").toString ().equalsIgnoreCase (categoryId)) { selectedCategoryIndex = categories.size() - 1; }
                    if (categoryObject.getJSONArray ("children").length () > 0) {
                        for (int j = 0; j < categoryObject.getJSONArray ("children").length(); j++) {
                            // a broken subcategory is skipped without dropping the rest of the list
                            try {
                                JSONObject subCategory = categoryObject.getJSONArray ("children").getJSONObject (j);
                                categories.add (new String[]{subCategory.get ("id").toString(), "- " + subCategory.get ("title").toString ()});
                                if (subCategory.get ("id").toString ().equalsIgnoreCase (categoryId)) { selectedCategoryIndex = categories.size() - 1; }
                                if (subCategory.getJSONArray ("children").length () > 0) {
                                    for (int k = 0; k < subCategory.getJSONArray ("children").length(); k++) {
                                        try {
                                            JSONObject subCategory2 = subCategory.getJSONArray ("children").getJSONObject (k);
                                            categories.add (new String[]{subCategory2.get ("id").toString(), "-- " + subCategory2.get ("title").toString ()});
                                            if (subCategory2.get ("id").toString ().equalsIgnoreCase (categoryId)) { selectedCategoryIndex = categories.size() - 1; }
                                            if (subCategory2.getJSONArray ("children").length () > 0) {
                                                for (int l = 0; l < subCategory2.getJSONArray ("children").length (); l ++) {
                                                    try {
                                                        JSONObject subCategory3 = subCategory2.getJSONArray ("children").getJSONObject (l);
                                                        categories.add (new String[]{subCategory3.get ("id").toString(), "--- " + subCategory3.get ("title").toString ()});
                                                        if (subCategory3.get ("id").toString ().equalsIgnoreCase (categoryId)) { selectedCategoryIndex = categories.size() - 1; }
                                                        if (subCategory3.getJSONArray ("children").length () > 0) {
                                                            for (int m = 0; m < subCategory3.getJSONArray ("children").length (); m ++) {
                                                                try {
                                                                    JSONObject subCategory4 = subCategory3.getJSONArray ("children").getJSONObject (m);
                                                                    categories.add (new String[]{subCategory4.get ("id").toString(), "---- " + subCategory4.get ("title").toString ()});
                                                                    if (subCategory4.get ("id").toString ().equalsIgnoreCase (categoryId)) { selectedCategoryIndex = categories.size() - 1; }
                                                                } catch (Exception ex) {}
                                                            }
                                                        }
                                                    } catch (Exception ex) {}
                                                }
                                            }
                                        } catch (Exception ex) {}
                                    }
                                }
                            } catch (Exception ex) {}
                        }
                    }
                }
                categorySpinner.setAdapter (new CategorySpinnerAdapter (this, R.layout.fields_row, categories));
                // Row 0 clears the field list and saved values; any other row stores its id in
                // categoryId, clears saved values after the first selection and reloads the
                // fields.
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position == 0) {
                            fieldsRecycler.setAdapter (null);
                            fieldsData = null;
                        } else {
                            categoryId = ((String[]) categorySpinner.getItemAtPosition (position))[0];
                            if (selectionCount > 0) {
                                fieldsData = null;
                            }
                            selectionCount ++;
                            loadFields ();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        categorySpinner.setSelection (0);
                        fieldsData = null;
                    }
                });
                // The listener is set before this call so the restored selection goes through
                // onItemSelected and loads that category's fields.
                categorySpinner.setSelection (selectedCategoryIndex);
                // Returning true consumes every touch so the spinner's own dropdown never opens;
                // on finger lift the searchable dialog opens with the category list instead.
                categorySpinner.setOnTouchListener (new View.OnTouchListener () {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction () == MotionEvent.ACTION_UP) {
                            showDistrictDialog (categories);
                        }
                        return true;
                    }
                });
            } catch (Exception ex) {
                findViewById (R.id.category_ll).setVisibility (View.GONE);
            }
            // Saved field values are parsed into fieldsData for loadFields to prefill; malformed
            // JSON is ignored and leaves fieldsData as it was.
            if (getIntent ().getExtras ().getString ("fields_data") != null) {
                try {
                    fieldsData = new JSONArray (getIntent ().getExtras ().getString ("fields_data"));
                } catch (Exception ex) {}
            }
        } else {
            if (featuredSwitch != null) featuredSwitch.setChecked (false);
            if (pictureSwitch != null) pictureSwitch.setChecked (false);
            findViewById (R.id.category_ll).setVisibility (View.GONE);
        }
        // When searchItem is set, fields load only through the spinner listener; with no category,
        // loadFields just hides the status views.
        if (searchItem == null) {
            loadFields ();
        }

        // Applied again at the end of onCreate because loadFields is skipped when searchItem is
        // set, and the settings switch must still hide the price row.
        if (settings.getPriceFilterRemove ().equalsIgnoreCase ("on")) {
            priceLayout.setVisibility (View.GONE);
        }
    }

    /**
     * One id is stored as is, several are joined, so ids 12 and 15 become 12zZ15; an empty list
     * resets districtId to empty and shows the unselected label, so submit returns no districtId.
     */
    public void setDistrictSelection (List<String> selected) {
        TextView selectedTV = ((TextView) findViewById (R.id.selected_district));
        if (selected.size () > 0) {
            if (selected.size () == 1) {
                districtId = selected.get (0);
                selectedTV.setText (getString (R.string.selected));
            } else {
                // Several ids are combined into the single districtId string by StringUtils.join with "zZ".
                // That same string is passed back to the multi-choice dialog as its preselection.
                districtId = StringUtils.join(selected, "zZ");
                selectedTV.setText (getString (R.string.selected));
            }
        } else {
            districtId = "";
            selectedTV.setText (getString (R.string.unselected_));
        }
    }
}
