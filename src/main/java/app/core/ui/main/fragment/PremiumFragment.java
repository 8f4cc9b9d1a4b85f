/*
 * Loads the featured ads of the saved city one page at a time by POST and shows them in a
 * RecyclerView that asks for more as the user scrolls. onViewCreated requests page 1, and
 * loadPage's listener either builds the list with setupList (page 1) or appends rows with addItems
 * (later pages). The fields loading, endReached and currentPage are shared between loadPage's
 * callbacks and the Paginate callbacks, which trigger the next page. A short page ends paging. A
 * failed first page shows a retry view, and a failed later page is rolled back. The
 * package-visible hooks readPage, newAdapter, addItems and listParams can be overridden by a
 * subclass in this package.
 */
package app.core.ui.main.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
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
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.list.adapter.PostAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Featured ads of every category in the selected city, 10 per page through getCatPosts.
 * BlogFragment pages its posts through the same list with its own request and adapter.
 */
public class PremiumFragment extends Fragment {

    RecyclerView postsRecycler;
    AppPreferences settings;
    PostAdapter postsAdapter;
    private Paginate paginator;
    /**
     * Page last requested. It starts at 1, onLoadMore raises it, and a failed later page lowers it
     * again.
     */
    private int currentPage = 1;
    /**
     * True from the start of a request until its response or error. Paginate reads it through
     * isLoading, so it does not ask for another page in the meantime.
     */
    private boolean loading = false;
    /**
     * Set from every response: fewer than 10 rows means the server has no more pages.
     */
    private boolean endReached = false;

    public PremiumFragment() {
    }

    /**
     * Shows the status view with id shownId (0 for none) of a fragment_list layout and hides the
     * others.
     */
    static void showStatus(View root, int shownId) {
        // Every status view is set on each call, so at most one stays visible. Passing 0 matches
        // none of these ids and hides all three.
        int[] ids = {R.id.list_loading, R.id.list_error, R.id.list_empty};
        for (int id : ids)
            root.findViewById(id).setVisibility(id == shownId ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the error view; its retry card runs retry.
     */
    static void showErrorWithRetry(View root, String primaryColor, final Runnable retry) {
        showStatus(root, R.id.list_error);
        CardView retryCard = root.findViewById(R.id.list_retry);
        try {
            // primaryColor is stored without the leading #. If parseColor throws, the card keeps
            // its layout color and the click listener below is still set.
            retryCard.setCardBackgroundColor(Color.parseColor("#" + primaryColor));
        } catch (Exception ex) {
        }
        retryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry.run();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        settings = AppPreferences.getInstance(getActivity());
        postsRecycler = view.findViewById(R.id.list_recycler);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset here so that a view recreated from the back stack starts again from the first
        // page, not from the last page reached.
        currentPage = 1;
        loadPage(currentPage);
    }

    void setupList(JSONArray posts) {
        // Paginate calls onLoadMore when the list nears its end. isLoading and hasLoadedAllItems
        // tell it when not to call.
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
                loadPage(currentPage);
            }
        };

        // A retry or reload of page 1 builds a new list. The old paginator is unbound first so two
        // of them never watch the same RecyclerView.
        if (paginator != null)
            paginator.unbind();

        postsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        postsRecycler.setAdapter(newAdapter(posts));
        // A threshold of 1 asks for more when only the last item is left to show.
        // addLoadingListItem shows a loading row at the end while a page is in flight.
        paginator = Paginate.with(postsRecycler, loadMoreCallback)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();

        // An empty first page hides the list and shows the empty view. Otherwise all three status
        // views are hidden.
        postsRecycler.setVisibility(posts.length() == 0 ? View.GONE : View.VISIBLE);
        showStatus(getView(), posts.length() == 0 ? R.id.list_empty : 0);
    }

    void loadPage(final int page) {
        // Only the first page uses the full-screen loading view. Later pages rely on Paginate's
        // loading row.
        if (page == 1)
            showStatus(getView(), R.id.list_loading);

        loading = true;

        final Response.ErrorListener errorLis = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aaaa", error.toString());
                // The reply can arrive after the view is destroyed. Without this check, getView()
                // would be null in showStatus.
                if (getView() == null)
                    return;
                // On the first page the retry card starts the whole load again from page 1.
                if (page == 1) {
                    showErrorWithRetry(getView(), settings.getPrimaryColor(), new Runnable() {
                        @Override
                        public void run() {
                            loadPage(1);
                        }
                    });
                } else {
                    // The failed page is asked for again on the next scroll to the end.
                    currentPage--;
                    loading = false;
                }
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Same guard as in errorLis: nothing is drawn into a view that no longer exists.
                if (getView() == null)
                    return;
                // Cleared before parsing. A parse failure is passed to errorLis below, which
                // treats it like a network failure of the same page.
                loading = false;
                try {
                    JSONArray posts = readPage(response);
                    // Example: a page of 7 rows sets endReached and paging stops. A page of
                    // exactly 10 leaves it false, so one more request is made; that request
                    // returns fewer rows and ends paging then.
                    endReached = posts.length() < 10;
                    if (page == 1) {
                        setupList(posts);
                    } else {
                        addItems(posts);
                        // For page 1 no such call is needed, because the new paginator reads
                        // endReached through hasLoadedAllItems.
                        if (endReached)
                            paginator.setHasMoreDataToLoad(false);
                    }
                } catch (JSONException e) {
                    errorLis.onErrorResponse(new ParseError(e));
                }
            }
        };

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().buildUrl(),
                listener,
                errorLis) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley builds the POST form body from this. page is the value captured by this
                // request, so each request sends its own page number.
                return listParams(page);
            }
        };

        // Responses are kept out of Volley's cache, so every page and every retry goes to the
        // server.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Form fields of one list request. page is sent as decimal text, for example "3", and the city
     * comes from preferences at the time the request is built.
     */
    Map<String, String> listParams(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getCatPosts");
        params.put("page", page + "");
        params.put("city", settings.getCity());
        params.put("featured", "true");
        params.put("min", "0");
        params.put("max", "99999999999999999999999");
        params.put("catId", "-1");
        return params;
    }

    /** The rows of one page's response. */
    JSONArray readPage(String response) throws JSONException {
        // The whole body must be a JSON array. Any other body throws JSONException, which the
        // listener handles as a failed page.
        return new JSONArray(response);
    }

    /** Makes and keeps the adapter for page 1's rows. */
    RecyclerView.Adapter<?> newAdapter(JSONArray posts) {
        // The adapter is kept so that addItems can append later pages to it instead of replacing
        // the list.
        postsAdapter = new PostAdapter(getActivity(), posts);
        return postsAdapter;
    }

    void addItems(JSONArray posts) throws JSONException {
        // Valid only after newAdapter has run, which setupList does for page 1 before any later
        // page can be requested.
        postsAdapter.addItems(posts);
    }
}
