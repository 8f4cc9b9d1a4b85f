/*
 * Lists the posts of one category page by page from a POST request with action getCatPosts,
 * narrowed by city, a price range and optional filters chosen in SortActivity. onCreate reads the
 * category from a link path or from extras, wires the sort button and loads page 1.
 * onActivityResult takes the filters back from SortActivity, resets paging and reloads page 1.
 * loadPage's listener builds the list through setupArchive for page 1 and appends later pages,
 * while the Paginate callbacks use the shared page, loading and endReached fields to request more.
 * Failed requests go to RetryErrorListener, which offers a retry for page 1.
 */
package com.sytelor.app.charsoogh.activity;

import com.paginate.Paginate;
import com.paginate.recycler.RecyclerPaginate;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.list.adapter.PostAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCatArchive extends ToolbarActivity {

    RecyclerView archiveRecycler;
    /**
     * Sent as catId on every request; set to "-1" when a filter result reports the category as
     * "false", which findCategoryTitle shows with the generic results title.
     */
    String categoryId;
    String title;
    /**
     * Page counter raised by onLoadMore before each further load; onActivityResult resets it to 1.
     */
    private int page = 1;
    private Paginate paginator;
    private boolean loading = false;
    private boolean endReached = false;
    /**
     * Latest page only, replaced by each reply, and null after a reply that does not parse as an
     * array.
     */
    public JSONArray posts;
    public PostAdapter postsAdapter;
    /**
     * featuredOnly, districtId, hasThumb and fieldsData are the optional filters; they reach
     * loadPage as arguments, while the price range and category are read from these fields when
     * the request body is built.
     */
    boolean featuredOnly = false;
    String districtId = null;
    /**
     * For the request only its presence matters: any non-null value sends hasTumbnail as "yes".
     */
    String hasThumb = null;
    String fieldsData = null;
    String minPrice;
    String maxPrice;

    /**
     * The price range starts at the widest defaults; both stay strings and are sent unchanged, so
     * no number is parsed here.
     */
    public ActivityCatArchive() {
        super();
        minPrice = "0";
        maxPrice = "99999999999999999999999";
    }

    /**
     * Called only for page 1 replies with posts non-null; it replaces the adapter and paginator
     * with new ones built on that page, so a new filter starts a fresh list.
     */
    private void setupArchive() {
        Paginate.Callbacks loadMoreCallback = new Paginate.Callbacks() {
            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return endReached;
            }

            @Override
            public void onLoadMore() {
                ++page;
                loading = true;
                loadPage(page, featuredOnly, districtId, hasThumb, fieldsData);
            }
        };

        if (archiveRecycler.getAdapter() != null)
            archiveRecycler.setAdapter(null);

        postsAdapter = new PostAdapter(this, posts);
        archiveRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        archiveRecycler.setAdapter(postsAdapter);
        RecyclerPaginate.Builder paginationBuilder = Paginate.with(archiveRecycler, loadMoreCallback);
        // Threshold 1 makes Paginate call onLoadMore when the list is one item from its end; the
        // loading list item shows a progress row while isLoading returns true.
        paginationBuilder.setLoadingTriggerThreshold(1);
        paginationBuilder.addLoadingListItem(true);
        paginator = paginationBuilder.build();

        // An empty first page unbinds the paginator so no further page is requested, and shows the
        // no-items view instead of the list.
        if (posts.length() == 0) {
            paginator.unbind();

            archiveRecycler.setVisibility(View.GONE);
            findViewById(R.id.ll_no_item).setVisibility(View.VISIBLE);

        } else {
            archiveRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_no_item).setVisibility(View.GONE);
        }
    }

    // Searches up to five levels of the category tree; a broken entry below the top level is skipped
    private String findCategoryTitle(String catId) {
        // A null or "-1" id, an unreadable index or no match all give the generic show_results
        // title.
        if (catId == null)
            return getString(R.string.show_results);

        if (catId.equalsIgnoreCase("-1"))
            return getString(R.string.show_results);


        // The category tree comes from the index JSON held in settings; each node has id, title
        // and children.
        String data = settings.getIndex();

        try {
            JSONArray categories = new JSONObject(data).getJSONArray("categories");

            for (int x = 0; x < categories.length(); x++) {

                JSONObject obj = categories.getJSONObject(x);

                // ids are compared as strings ignoring case, so a numeric id 12 matches "12". Each
                // node's id is checked before its children are read, so a node without a children
                // array can still match.
                if (obj.get("id").toString().equalsIgnoreCase(catId))
                    return obj.get("title").toString();

                // Level 2
                if (obj.getJSONArray("children").length() > 0) {
                    for (int xL2 = 0; xL2 < obj.getJSONArray("children").length(); xL2++) {
                        try {
                            JSONObject objL2 = obj.getJSONArray("children").getJSONObject(xL2);

                            if (objL2.get("id").toString().equalsIgnoreCase(catId))
                                return objL2.get("title").toString();

                            // Level 3

                            if (objL2.getJSONArray("children").length() > 0) {
                                for (int xL3 = 0; xL3 < objL2.getJSONArray("children").length(); xL3++) {
                                    try {
                                        JSONObject objL3 = objL2.getJSONArray("children").getJSONObject(xL3);

                                        if (objL3.get("id").toString().equalsIgnoreCase(catId))
                                            return objL3.get("title").toString();

                                        // Level 4

                                        if (objL3.getJSONArray("children").length() > 0) {
                                            for (int xL4 = 0; xL4 < objL3.getJSONArray("children").length(); xL4++) {
                                                try {
                                                    JSONObject objL4 = objL3.getJSONArray("children").getJSONObject(xL4);

                                                    if (objL4.get("id").toString().equalsIgnoreCase(catId))
                                                        return objL4.get("title").toString();

                                                    // Level 5

                                                    if (objL4.getJSONArray("children").length() > 0) {
                                                        // Level 5 is the deepest searched; children of these
                                                        // nodes are never examined.
                                                        for (int xL5 = 0; xL5 < objL4.getJSONArray("children").length(); xL5++) {
                                                            try {
                                                                JSONObject objL5 = objL4.getJSONArray("children").getJSONObject(xL5);

                                                                if (objL5.get("id").toString().equalsIgnoreCase(catId))
                                                                    return objL5.get("title").toString();

                                                            } catch (Exception ex) {
                                                            }


                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }

                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                }
                            }
                        } catch (Exception ex) {
                        }

                    }

                }
            }
        } catch (Exception ex) {
            return getString(R.string.show_results);
        }


        return getString(R.string.show_results);

    }

    @Override
    public void setupFooterBack() throws Exception {
        LinearLayout ll = (LinearLayout) findViewById(R.id.footerContainer);
        ll.setVisibility(View.GONE);

        LinearLayout onlyPremium = (LinearLayout) findViewById(R.id.only_premium_footer);

        // The premium footer is optional in the layout; without it no back button is wired.
        if (onlyPremium != null) {
            onlyPremium.setVisibility(View.VISIBLE);
            onlyPremium.findViewById(R.id.backFooterLL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 21 is the request code the sort button uses to start SortActivity; a cancelled result or
        // any other code changes nothing.
        if (requestCode == 21) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    Bundle b = data.getExtras();


                    // Every optional filter is cleared first, so a filter missing from the result
                    // is dropped instead of kept from before.
                    districtId = null;
                    hasThumb = null;
                    fieldsData = null;


                    try {
                        // The string "false" for the district is treated the same as a missing
                        // one.
                        if (b.getString("districtId") != null && !b.getString("districtId").equalsIgnoreCase("false")) {
                            districtId = b.getString("districtId");
                        } else
                            districtId = null;
                    } catch (Exception ex) {
                        districtId = null;
                    }

                    // A result without prices clears them back to the defaults.
                    minPrice = "0";
                    maxPrice = "99999999999999999999999";
                    if (b.getString("min_price") != null)
                        minPrice = b.getString("min_price");

                    if (b.getString("max_price") != null)
                        maxPrice = b.getString("max_price");


                    // The result carries the thumbnail filter under "picture", while the sort
                    // button sends it as "hasThumb".
                    if (b.getString("picture") != null)
                        hasThumb = b.getString("picture");
                    else
                        hasThumb = null;

                    // The extra's presence alone turns the featured filter on, whatever its string
                    // value.
                    if (b.getString("featured") != null)
                        featuredOnly = true;
                    else
                        featuredOnly = false;

                    // fields_data may be of any type; its toString form is what loadPage sends as
                    // field_data.
                    if (b.get("fields_data") != null) {
                        try {
                            fieldsData = b.get("fields_data").toString();
                        } catch (Exception ex) {
                        }
                    } else
                        fieldsData = null;

                    // Without a category extra the current category is kept.
                    if (b.get("category") != null) {
                        categoryId = b.get("category").toString();

                        if (categoryId.equalsIgnoreCase("false")) {
                            categoryId = "-1";
                        }

                    }

                    // The category may have changed, so the toolbar title is looked up again.
                    title = findCategoryTitle(categoryId);
                    setupToolbar(ActivityCatArchive.this, title, getString(R.string.ads_of_this_cat));
                    hideSearchIcon();


                    // Paging restarts so the filtered list is rebuilt from page 1 with pagination
                    // re-enabled.
                    page = 1;
                    endReached = false;
                    loadPage(1, featuredOnly, districtId, hasThumb, fieldsData);

                } else {
                    // An OK result without extras clears the optional filters but keeps the price
                    // range and category.
                    districtId = null;
                    hasThumb = null;
                    featuredOnly = false;
                    fieldsData = null;

                    page = 1;
                    endReached = false;
                    loadPage(1, featuredOnly, null, null, null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.archive_page);
        archiveRecycler = (RecyclerView) findViewById(R.id.recycler_archive);

        // A link carries the category as its path with slashes removed, so a path "/42" gives
        // "42"; such an entry uses a fixed title.
        if (getIntent().getData() != null) {
            categoryId = getIntent().getData().getPath();
            categoryId = categoryId.replace("/", "");

            title = getString(R.string.all_ads_of_category);
        } else {
            // Otherwise the launching intent must carry extras holding catId and title.
            categoryId = getIntent().getExtras().getString("catId");
            title = getIntent().getExtras().getString("title");
        }


        findViewById(R.id.archive_filter).setVisibility(View.VISIBLE);

        CardView sortButton = (CardView) findViewById(R.id.sort_card);
        // The primary color is stored without '#', so "112233" becomes "#112233"; Color.parseColor
        // throws on a malformed value.
        sortButton.setCardBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current filters to SortActivity; only filters that are set are added,
                // except the category, which is always sent.
                Intent intent = new Intent(ActivityCatArchive.this, SortActivity.class);

                if (featuredOnly)
                    intent.putExtra("featured", featuredOnly + "");

                if (districtId != null)
                    intent.putExtra("districtId", districtId);

                if (hasThumb != null)
                    intent.putExtra("hasThumb", hasThumb);

                if (fieldsData != null)
                    intent.putExtra("fields_data", fieldsData);

                if (minPrice != null)
                    intent.putExtra("min_price", minPrice);

                if (maxPrice != null)
                    intent.putExtra("max_price", maxPrice);

                intent.putExtra("category", categoryId);

                startActivityForResult(intent, 21);
            }
        });

        // The first load has page 1 and no optional filters, since all of them start unset.
        loadPage(page, featuredOnly, districtId, hasThumb, fieldsData);
        setupToolbar(ActivityCatArchive.this, title, getString(R.string.ads_of_this_cat));
        hideSearchIcon();

        try {
            setupFooterBack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one page request; page and the optional filters are captured as arguments, so both
     * listeners handle the reply for the request that caused it. Only page 1 shows the full-screen
     * loading view.
     */
    public void loadPage(int page, boolean featured, String districtId, String hasThumb, String fieldsData) {
        if (page == 1)
            showLoading();

        // Set before sending so Paginate does not start another load while this one is pending.
        loading = true;

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Cleared before parsing, so a reply that fails to parse still ends the loading
                // state.
                loading = false;
                hideStatusViews();

                try {
                    // The whole reply must be a JSON array of posts.
                    posts = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    posts = null;
                    // A parse failure is routed like a network error: page 1 then shows the retry
                    // view, and later pages are only logged.
                    new RetryErrorListener(ActivityCatArchive.this, page, featured, districtId, hasThumb, fieldsData).onErrorResponse(new ParseError(e));
                }

                // posts is null here only after a parse failure, and then nothing else changes.
                if (posts != null) {
                    if (page == 1)
                        setupArchive();
                    else {
                        try {
                            postsAdapter.addItems(posts);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A short page counts as the last one: a reply of 4 posts ends paging, while a
                    // full 10 allows another request. paginator exists because page 1 built it in
                    // setupArchive.
                    if (posts.length() < 10) {
                        paginator.setHasMoreDataToLoad(false);
                        endReached = true;
                    }
                }

            }


        };

        // Receives the same arguments as this call, so a retry repeats exactly this request.
        RetryErrorListener errorLis = new RetryErrorListener(this, page, featured, districtId, hasThumb, fieldsData);


        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().buildUrl(),
                listener,
                errorLis) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getCatPosts");
                params.put("page", page + "");
                params.put("city", settings.getCity());


                // featured is sent as "true" only when the filter is on; otherwise the key is left
                // out.
                if (featured)
                    params.put("featured", featured + "");

                if (hasThumb != null)
                    params.put("hasTumbnail", "yes");

                if (districtId != null)
                    params.put("districtId", districtId);


                if (fieldsData != null)
                    params.put("field_data", fieldsData);

                // The shown code always keeps both prices set, so the range goes with every
                // request.
                if (minPrice != null && maxPrice != null) {
                    params.put("min", minPrice);
                    params.put("max", maxPrice);
                }

                params.put("catId", categoryId);

                return params;
            }
        };

        // With caching off, Volley keeps no stored copy of the reply, so each page comes from the
        // server.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }
}
