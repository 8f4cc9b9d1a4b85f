/*
 * Loads a paged ad list from the server and shows it in a RecyclerView with endless scrolling.
 * onCreate starts page 1; loadPage posts listParams for a page, and the response either builds the
 * list through setupArchive for page 1 or appends to postsAdapter. The fields page, loading and
 * endReached are shared between loadPage's callbacks and the Paginate callbacks, which ask for the
 * next page only while both flags are false. listTitle and listParams are the hooks a subclass
 * overrides, and pageSize must be set before onCreate runs.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paginate.Paginate;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.list.adapter.PostAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Ads of every category in the selected city whose title or content matches the "term" extra,
 * loaded 10 per page. UserProfileActivity shows another list through the same screen.
 */
public class SearchActivity extends ToolbarActivity {

    RecyclerView archiveRecycler;
    String term;
    /**
     * A response with fewer rows than this marks the end of the list.
     */
    int pageSize = 10;
    /**
     * The page last asked for; incremented before a load and taken back when a later page fails.
     */
    private int page = 1;
    private Paginate paginator;
    private boolean loading = false;
    private boolean endReached = false;
    public PostAdapter postsAdapter;

    /**
     * Runs for the page-1 response; endReached is already set, so the paginator asks for no page
     * after a short first one.
     */
    private void setupArchive(JSONArray posts) {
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
                loadPage(page);
            }
        };

        // A retried page 1 builds a new adapter and paginator, so the old paginator is unbound
        // first to stop it watching the recycler.
        if (paginator != null)
            paginator.unbind();

        postsAdapter = new PostAdapter(this, posts);
        archiveRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        archiveRecycler.setAdapter(postsAdapter);
        paginator = Paginate.with(archiveRecycler, loadMoreCallback)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();

        // An empty first page shows the no-item view instead of the list.
        if (posts.length() == 0) {
            archiveRecycler.setVisibility(View.GONE);
            findViewById(R.id.ll_no_item).setVisibility(View.VISIBLE);
        } else {
            archiveRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_no_item).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.archive_page);
        archiveRecycler = (RecyclerView) findViewById(R.id.recycler_archive);
        findViewById(R.id.archive_filter).setVisibility(View.GONE);

        term = getIntent().getStringExtra("term");
        // A missing extra becomes an empty search.
        if (term == null)
            term = "";

        loadPage(page);
        // An empty term hides the subtitle.
        setupToolbar(SearchActivity.this, listTitle(), term);
        hideSearchIcon();

        try {
            setupFooterBack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadPage(final int page) {
        // Only the first page uses the full-screen loading view; later pages show the paginator's
        // loading row.
        if (page == 1)
            showLoading();

        // Set before the request so the paginator does not ask for another page while this one is
        // pending.
        loading = true;

        final Response.ErrorListener errorLis = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aaaa", error.toString());
                if (page == 1) {
                    // A failed first page shows the retry view, whose action starts page 1 again.
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadPage(1);
                        }
                    });
                } else {
                    // The failed page is asked for again on the next scroll to the end.
                    SearchActivity.this.page--;
                    loading = false;
                }
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading = false;
                hideStatusViews();

                try {
                    JSONArray posts = new JSONArray(response);
                    // For example, with pageSize 10 a response of 7 posts ends the list, while
                    // exactly 10 leaves it open and the next request may return none.
                    endReached = posts.length() < pageSize;
                    if (page == 1) {
                        setupArchive(posts);
                    } else {
                        postsAdapter.addItems(posts);
                        if (endReached)
                            paginator.setHasMoreDataToLoad(false);
                    }
                } catch (JSONException e) {
                    // A response that is not a JSON array takes the error path, so page 1 shows
                    // the retry view and a later page is rolled back.
                    errorLis.onErrorResponse(new ParseError(e));
                }
            }
        };

        // The parameters come from listParams, so subclasses change what is fetched without
        // touching this request.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().buildUrl(),
                listener,
                errorLis) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return listParams(page);
            }
        };

        // Caching is off, so every page comes fresh from the server.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    String listTitle() {
        return getString(R.string.show_results);
    }

    Map<String, String> listParams(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getCatPosts");
        params.put("page", page + "");
        // The city comes from the saved setting, while catId "-1" and the term select ads across
        // all categories.
        params.put("city", settings.getCity());
        params.put("min", "0");
        params.put("max", "99999999999999999999999");
        params.put("catId", "-1");
        params.put("search", term);
        return params;
    }
}
