/*
 * Shows blog posts a page at a time from a POST request with action getBlogPosts, with a row of
 * category chips taken from the first page's reply. loadPage sends the request, and its listener
 * rebuilds both lists through setupRecyclers for page 1 or appends to the adapter for later pages.
 * The Paginate callbacks read the shared loading and endReached flags and advance currentPage to
 * fetch the next page as the list nears its end. showCategory resets currentPage and endReached
 * before loading page 1 of a category, and replies whose category no longer matches categoryId are
 * ignored.
 */
package com.sytelor.app.charsoogh.activity;

import com.paginate.Paginate;
import com.paginate.recycler.RecyclerPaginate;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.list.adapter.BlogAdapter;
import app.core.ui.list.adapter.BlogCategoryAdapter;
import app.core.ui.list.model.BlogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBlog extends ToolbarActivity {

    RecyclerView blogRecycler;
    RecyclerView categoryRecycler;
    private Paginate paginator;
    /**
     * Holds only the latest page's array, because each reply replaces it; the accumulated list
     * lives in blogAdapter.
     */
    public JSONArray blogPosts;
    public JSONArray categories;
    public BlogAdapter blogAdapter;
    /**
     * Last page number requested; onLoadMore raises it before each further load and the error
     * listener lowers it again when that load fails.
     */
    private int currentPage = 1;
    private boolean loading = false;
    /**
     * Set once a page returns fewer than 10 posts, after which hasLoadedAllItems stops further
     * loads until showCategory clears it.
     */
    private boolean endReached = false;
    /**
     * Category currently shown, compared with each reply's captured catId; null sends no catId at
     * all.
     */
    public String categoryId = null;

    /**
     * Called only for page 1 replies: it replaces any previous adapter and paginator with new ones
     * built on the first page, then fills the category row.
     */
    private void setupRecyclers() {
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
                ++currentPage;
                // Set here as well as in loadPage. It stays true until a response, or the
                // failure of this page, clears it.
                loading = true;
                loadPage(currentPage, categoryId);
            }
        };

        if (blogRecycler.getAdapter() != null)
            blogRecycler.setAdapter(null);

        if (blogPosts != null) {
            blogAdapter = new BlogAdapter(this, blogPosts);
            blogRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_no_item).setVisibility(View.GONE);
            blogRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            blogRecycler.setAdapter(blogAdapter);
            // Threshold 1 makes Paginate call onLoadMore when the list is one item from its end,
            // and the loading list item shows a progress row while isLoading returns true.
            RecyclerPaginate.Builder paginationBuilder = Paginate.with(blogRecycler, loadMoreCallback);
            paginationBuilder.setLoadingTriggerThreshold(1);
            paginationBuilder.addLoadingListItem(true);
            paginator = paginationBuilder.build();

            // An empty first page leaves nothing to page through, so the paginator is unbound and
            // the no-items view replaces the list.
            if (blogPosts.length() == 0) {
                paginator.unbind();
                if (blogAdapter.getDataSize() == 0)
                    blogRecycler.setVisibility(View.GONE);
                blogRecycler.setVisibility(View.GONE);
                findViewById(R.id.ll_no_item).setVisibility(View.VISIBLE);
            }

        } else {
            blogRecycler.setVisibility(View.GONE);
            findViewById(R.id.ll_no_item).setVisibility(View.VISIBLE);
        }

        // categories is null when the reply had no categories array, because optJSONArray returns
        // null; the resulting exception lands in the catch and hides the row as an empty list
        // would.
        try {
            ArrayList<BlogCategory> data = new ArrayList<>();

            for (int x = 0; x < categories.length(); x++) {
                JSONObject obj = categories.getJSONObject(x);
                // ids and names are read as strings whatever their JSON type, so an id of 7
                // becomes "7".
                BlogCategory cat = new BlogCategory(obj.get("id").toString(), obj.get("name").toString());
                data.add(cat);
            }

            if (data.size() == 0)
                categoryRecycler.setVisibility(View.GONE);
            else {
                BlogCategoryAdapter adapter = new BlogCategoryAdapter(this, data);
                categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                categoryRecycler.setAdapter(adapter);
            }
        } catch (Exception ex) {
            categoryRecycler.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        blogRecycler = (RecyclerView) findViewById(R.id.recyclerBlog);
        categoryRecycler = (RecyclerView) findViewById(R.id.recyclerCat);
        setupToolbar(ActivityBlog.this, settings.getBlogName(), getString(R.string.latest_blog_posts));
        hideSearchIcon();

        // A failure here is only logged so that the posts still load.
        try {
            setupFooterBack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A chip tapped outside this screen opens it on that category; otherwise the first
        // request carries no catId.
        if (getIntent().hasExtra("catId"))
            showCategory(getIntent().getStringExtra("catId"), getIntent().getStringExtra("title"));
        else
            loadPage(1, categoryId);
    }

    /**
     * Sends one page request for the given category; page counts from 1 and only page 1 shows the
     * full-screen loading view. Both listeners capture page and catId, so each reply is handled
     * for the request that caused it even if currentPage has moved on.
     */
    public void loadPage(int page, String catId) {
        if (page == 1)
            showLoading();

        // Set before sending so Paginate does not start a second load while this one is pending.
        loading = true;

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply for a category the user has since left is dropped.
                if (!Objects.equals(catId, categoryId))
                    return;
                loading = false;
                hideStatusViews();

                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without a blog array throws here and is only logged; loading has
                    // already been cleared by then.
                    blogPosts = obj.getJSONArray("blog");

                    if (page == 1) {
                        categories = obj.optJSONArray("categories");
                        setupRecyclers();
                    } else {
                        try {
                            blogAdapter.addItems(blogPosts);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A short page counts as the last one: a reply of 7 posts ends paging, while a
                    // full 10 lets the next scroll request another page, which may come back
                    // empty. paginator exists here because page 1 always builds it in
                    // setupRecyclers first.
                    if (blogPosts.length() < 10) {
                        paginator.setHasMoreDataToLoad(false);
                        endReached = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the category check, so failures for a category the user has left
                // are still logged.
                Log.e("aaaa", error.toString());
                if (!Objects.equals(catId, categoryId))
                    return;
                // A later page that failed is asked for again on the next scroll; a failed first
                // page offers a retry.
                if (page > 1) {
                    // Undoing the increment from onLoadMore means the next scroll asks for the
                    // same page number again.
                    currentPage--;
                    loading = false;
                } else {
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadPage(1, catId);
                        }
                    });
                }
            }
        };

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().buildUrl(),
                listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getBlogPosts");
                params.put("page", page + "");

                // Without a category the body carries only action and page.
                if (catId != null)
                    params.put("catId", catId);

                return params;
            }
        };

        // With caching off, Volley keeps no stored copy of the reply, so each page comes from the
        // server.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Resets paging before the load so the category starts at page 1 with pagination enabled;
     * setting categoryId first also makes any reply still pending for the old category be dropped.
     */
    public void showCategory(String id, String title) {
        this.categoryId = id;
        this.currentPage = 1;
        this.endReached = false;
        setupToolbar(ActivityBlog.this, title, getString(R.string.latest_posts_blog_title) + " " + title);
        hideSearchIcon();

        loadPage(this.currentPage, this.categoryId);
    }
}
