/*
 * Shows the city's latest ads, starting with the posts of the index stored in AppPreferences, and
 * loads more pages on scroll through Paginate. Paginate checks isLoading and hasLoadedAllItems to
 * decide when to ask for more, and onLoadMore advances currentPage and calls loadPage. loadPage
 * posts a getIndex request through the shared Volley queue, and its response appends to
 * ItemAdapter's public items list and refreshes. A page of fewer than ten items sets endReached
 * and stops further loads. loading, currentPage and endReached are the state the pagination
 * callbacks and the request listeners share.
 */
package app.core.ui.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paginate.Paginate;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.main.adapter.ItemAdapter;
import app.core.ui.main.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest ads of the selected city. Page 1 is the "posts" of the index that SplashActivity
 * stored; later pages come from getIndex, 10 per page. The adapter is handed to MainActivity, which
 * refreshes it on resume.
 */
public class HomeFragment extends Fragment {

    RecyclerView itemsRecycler;
    AppPreferences settings;
    ItemAdapter itemAdapter;
    private Paginate paginator;
    private int currentPage = 1;
    private boolean loading = false;
    private boolean endReached = false;

    public HomeFragment() {
    }

    /**
     * The ad items under "posts" of a getIndex response; none when it cannot be read.
     */
    static List<Item> readItems(String index) {
        // Posts parsed before a bad entry are kept, because the catch only logs; ID, title and
        // image are required in each post, while price and date default to empty text.
        List<Item> items = new ArrayList<>();
        try {
            JSONArray posts = new JSONObject(index).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                items.add(new Item(post.get("ID").toString(),
                        post.get("title").toString(),
                        post.get("image").toString(),
                        post.optString("price"),
                        post.optString("date")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        settings = AppPreferences.getInstance(getActivity());
        itemsRecycler = view.findViewById(R.id.list_recycler);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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
                // Advanced before the request, so loadPage gets the page to fetch next, which is 2
                // after the stored first page.
                ++currentPage;
                loadPage(currentPage);
            }
        };

        List<Item> items = readItems(settings.getIndex());
        currentPage = 1;
        // Fewer than ten stored posts means the first page was the last, so Paginate never asks
        // for page 2; exactly ten leaves more possibly to come.
        endReached = items.size() < 10;

        itemAdapter = new ItemAdapter(getActivity(), items);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        itemsRecycler.setAdapter(itemAdapter);
        // Threshold 1 asks for more when the list is within one item of its end, and
        // addLoadingListItem adds a progress row at the end while a load is pending.
        paginator = Paginate.with(itemsRecycler, loadMoreCallback)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();
        ((MainActivity) getActivity()).setAdapter(itemAdapter);

        itemsRecycler.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        PremiumFragment.showStatus(view, items.size() == 0 ? R.id.list_empty : 0);
    }

    void loadPage(final int page) {
        // Raised before the request so Paginate does not start a second load while this one is
        // pending.
        loading = true;

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().buildUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before the view check, so the flag never stays set after a
                        // response.
                        loading = false;
                        // A response that arrives after the view was destroyed is dropped, because
                        // the adapter and paginator belong to that view's list.
                        if (getView() == null)
                            return;
                        // A response that cannot be read yields no items, which counts as the end.
                        List<Item> newItems = readItems(response);
                        endReached = newItems.size() < 10;
                        // Appended straight into the adapter's own list and then redrawn in full
                        // by refresh.
                        itemAdapter.items.addAll(newItems);
                        itemAdapter.refresh();
                        if (endReached)
                            paginator.setHasMoreDataToLoad(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("aaaa", error.toString());
                        // The failed page is asked for again on the next scroll to the end.
                        currentPage--;
                        loading = false;
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getIndex");
                // The city is read when the request is built, so a city changed since the first
                // page applies to the next page.
                params.put("city", settings.getCity());
                params.put("page", page + "");
                return params;
            }
        };

        // Caching is off, so each page is fetched fresh from the server.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }
}
