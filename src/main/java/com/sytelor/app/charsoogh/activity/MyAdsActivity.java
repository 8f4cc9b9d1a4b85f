/*
 * Lists the signed-in user's own ads for one city, fifty at a time, fetched with a POST to the app
 * server. onResume resets the page and the end flag, then calls loadAds. The first page replaces
 * the adapter, and later pages are appended to it. After a full page of 50, a scroll listener
 * offers the load-more button once the list reaches its bottom. Tapping it advances page and calls
 * loadAds again with cityId. setCity changes the city and page state but leaves reloading to the
 * next loadAds call. Parse and network failures show a retry view bound to the same city.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import app.market.ui.list.adapter.AdsAdapter;
import app.ui.dialog.list.adapter.CityAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdsActivity extends ToolbarActivity {

    TextView cityText;
    RecyclerView adsList;
    /**
     * One-based page number sent with each request; only a load-more tap advances it.
     */
    int page = 1;
    /**
     * "-1" is the same id that showCityDialog gives its all-cities entry.
     */
    String cityId = "-1", cityName = "همه";
    FloatingActionButton loadMoreFab;
    /**
     * Becomes 1 once a later page returns fewer than 50 ads, and then no scroll listener shows the
     * button again. A reload from page 1 (resume, another city) brings it back to 0.
     */
    int reachedEnd = 0;
    CardView newAdCard, cityCard;
    // The last full page's scroll listener, removed before another is added.
    ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Turns the JSON array into [id, name] pairs and shows them in a filterable dialog. With
     * withAll, the pairs start with the "-1" entry. A JSON entry missing id or name throws before
     * any dialog is built. src goes to CityAdapter unchanged; the callers here pass "myads" or
     * "newad".
     */
    private void showCityDialog(JSONArray json, boolean withAll, final String src) throws JSONException {

        List<String[]> cityList = new ArrayList<>();
        if (withAll) {
            cityList.add(new String[]{"-1", getString(R.string.all_of)});
        }

        for (int i = 0; i < json.length(); i++) {
            JSONObject city = json.getJSONObject(i);
            String[] c = new String[]{city.get("id").toString(), city.get("name").toString()};
            cityList.add(c);
        }

        Dialog dialog = new Dialog(MyAdsActivity.this);
        dialog.setContentView(R.layout.dialog_city);
        //noinspection ConstantConditions
        final EditText editText = dialog.findViewById(R.id.editText_dialog);
        final RecyclerView recycler = dialog.findViewById(R.id.recyclerCity);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is attached before the adapter is set, so the null check covers text
                // changes before setAdapter. Cleared text restores the full list instead of
                // filtering on an empty string.
                if (recycler.getAdapter() != null) {
                    CityAdapter a = (CityAdapter) recycler.getAdapter();
                    if (s.toString().length() == 0) {
                        a.resetFilter();
                    } else {
                        a.filter(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recycler.setLayoutManager(new LinearLayoutManager(MyAdsActivity.this, RecyclerView.VERTICAL, false));
        CityAdapter adapter = new CityAdapter(MyAdsActivity.this, cityList, dialog, src);
        recycler.setAdapter(adapter);
        //noinspection ConstantConditions
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }


    /**
     * Asks for one page of ads in the given city, using the page field as it stands when Volley
     * builds the body. The response is read as a JSON array of ads, and the loading view is shown
     * until a response or an error arrives.
     */
    public void loadAds(final String city) {
        showLoading();

        StringRequest request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideStatusViews();
                // The button is hidden on every response; only a scroll listener that sees the
                // list bottom can show it again.
                updateLoadMoreButton(View.GONE);
                try {
                    // Page 1 installs a fresh layout manager and adapter, so a reload or a city
                    // change drops earlier pages. It also removes the previous listener, so a
                    // short first page does not keep a stale one offering the button.
                    if (page == 1) {
                        final JSONArray ads = new JSONArray(response);
                        adsList.setLayoutManager(new LinearLayoutManager(MyAdsActivity.this, RecyclerView.VERTICAL, false));
                        AdsAdapter a = new AdsAdapter(MyAdsActivity.this, ads);
                        adsList.setAdapter(a);
                        adsList.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

                        if (ads.length() == 0) {
                            adsList.setVisibility(View.GONE);
                            findViewById(R.id.ll_no_item).setVisibility(View.VISIBLE);
                        } else {
                            adsList.setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_no_item).setVisibility(View.GONE);
                            // a full page of 50 ads means more may follow
                            if (ads.length() == 50) {
                                adsList.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                                    @Override
                                    public void onScrollChanged() {
                                        // canScrollVertically(1) is false once the list cannot
                                        // move further down, that is at its bottom, or when all
                                        // items already fit on screen.
                                        if (!adsList.canScrollVertically(1)) {
                                            if (reachedEnd == 0) {
                                                updateLoadMoreButton(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A later page is appended to the adapter made for page 1. For example,
                        // with 120 ads: page 1 has 50 and adds a listener, page 2 has 50 and swaps
                        // it, and page 3 has 20 and sets reachedEnd. The page 2 listener stays
                        // registered but now checks reachedEnd and does nothing.
                        JSONArray ads = new JSONArray(response);
                        AdsAdapter a = (AdsAdapter) adsList.getAdapter();
                        //noinspection ConstantConditions
                        a.addAds(ads);
                        if (ads.length() == 50) {
                            // Only one listener is kept; without the remove, each full page would
                            // add another.
                            adsList.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                            adsList.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                                @Override
                                public void onScrollChanged() {
                                    if (!adsList.canScrollVertically(1)) {
                                        if (reachedEnd == 0) {
                                            updateLoadMoreButton(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        } else {
                            reachedEnd = 1;
                            updateLoadMoreButton(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed response shows the retry view for the same city and page; the
                    // list keeps its previous content.
                    e.printStackTrace();
                    // The retry reuses page, so it asks again for the page that failed.
                    showErrorWithRetry(new RetryRunnable(MyAdsActivity.this, city));
                }
            }
        }, new RetryErrorListener(this, city)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it sends the request, so these values reflect the
                // fields at send time.
                Map<String, String> params = new HashMap<>();
                params.put("action", "getUserAds");
                params.put("city", city);
                params.put("userId", settings.getUid());
                params.put("page", "" + page);
                return params;
            }
        };
        // Caching is off, so each page and each resume is fetched fresh from the server.
        request.setShouldCache(false);
        // A retry count of -1 leaves no automatic retries; a failure goes straight to
        // RetryErrorListener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the chosen city, starts again from page 1 and rebinds the city card. It does not
     * reload; loadAds reads cityId only when called.
     */
    public void setCity(String id, String name) {
        page = 1;
        reachedEnd = 0;
        cityId = id;
        cityName = name;
        cityText.setText(name);
        cityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    settings = new AppPreferences(MyAdsActivity.this);
                    String allCitiesStr = settings.getAllCities();
                    showCityDialog(new JSONArray(allCitiesStr), true, "myads");
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * VISIBLE shows the button and binds a one-shot click that loads the next page; any other
     * value only hides it.
     */
    void updateLoadMoreButton(int status) {
        if (status == View.VISIBLE) {
            loadMoreFab.show();
            loadMoreFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // page advances before the request, so a failed load retries the new page
                    // number. The click is unbound until the button is offered again, so a second
                    // tap cannot skip a page.
                    v.setOnClickListener(null);
                    page++;
                    loadAds(cityId);
                }
            });
        } else {
            loadMoreFab.hide();
        }
    }

    /**
     * recreate builds a new instance whose fields start from their defaults: city "-1", page 1,
     * and no end flag. onResume then reloads the list from scratch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            MyAdsActivity.this.recreate();
        }
    }

    /**
     * Only binds views and handlers; the first load happens in onResume, which always follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_ads_activity);

        adsList = findViewById(R.id.recycler_archive);
        cityText = findViewById(R.id.city_text_view);
        newAdCard = findViewById(R.id.card_new_ad);
        cityCard = findViewById(R.id.card_select_city);
        loadMoreFab = findViewById(R.id.load_more_fab);

        setupToolbar(this, getString(R.string.my_ads_title_), getString(R.string.my_ads_subtitle_));

        newAdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A city of "-1" means none is chosen yet. The user picks one first from a dialog
                // without the all-cities entry, tagged "newad". Otherwise category selection opens
                // directly.
                String city = MyAdsActivity.this.settings.getCity();
                if (city.equalsIgnoreCase("-1")) { // city not set
                    try {
                        // The settings field is replaced with a new AppPreferences before the city
                        // list is read. Any failure, such as an unparseable list, is dropped and
                        // no dialog appears.
                        settings = new AppPreferences(MyAdsActivity.this);
                        String allCitiesStr = settings.getAllCities();
                        showCityDialog(new JSONArray(allCitiesStr), false, "newad");
                    } catch (Exception ignored) {
                    }
                } else {
                    startActivity(new Intent(MyAdsActivity.this, ActivitySelectCategory.class));
                }
            }
        });

        hideSearchIcon();

        try {
            setupFooterBack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each return to this screen reloads from page 1 for the current city, discarding pages loaded
     * earlier.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cityText.setText(cityName);
        cityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    settings = new AppPreferences(MyAdsActivity.this);
                    String allCitiesStr = settings.getAllCities();
                    showCityDialog(new JSONArray(allCitiesStr), true, "myads");
                } catch (Exception ignored) {
                }
            }
        });
        page = 1;
        reachedEnd = 0;
        loadAds(cityId);
    }

    /**
     * Shows the retry view on any network or server error, keeping the city it was created with.
     */
    static class RetryErrorListener implements Response.ErrorListener {
        private final MyAdsActivity activity;
        private final String city;

        RetryErrorListener(MyAdsActivity activity, String city) {
            this.activity = activity;
            this.city = city;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            activity.showErrorWithRetry(new RetryRunnable(activity, city));
            Log.e("aaaa", error.toString());
        }
    }

    /**
     * Runs loadAds again with the captured city. page is not reset, so the same page is requested
     * again.
     */
    static class RetryRunnable implements Runnable {
        private final MyAdsActivity activity;
        private final String city;

        RetryRunnable(MyAdsActivity activity, String city) {
            this.activity = activity;
            this.city = city;
        }

        @Override
        public void run() {
            activity.loadAds(city);
        }
    }
}
