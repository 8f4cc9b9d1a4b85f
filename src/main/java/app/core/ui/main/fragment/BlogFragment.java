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
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paginate.Paginate;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.General;

import app.core.ui.list.adapter.BlogAdapter;
import app.core.ui.list.adapter.BlogCategoryAdapter;
import app.core.ui.list.model.BlogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Latest blog posts, 10 per page through getBlogPosts, under a strip of the blog categories.
 */
public class BlogFragment extends Fragment {

    RecyclerView blogRecycler;
    RecyclerView categoryRecycler;
    AppPreferences settings;
    BlogAdapter blogAdapter;
    private Paginate paginator;
    private int currentPage = 1;
    private boolean loading = false;
    private boolean endReached = false;

    public BlogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        settings = AppPreferences.getInstance(getActivity());
        blogRecycler = view.findViewById(R.id.list_recycler);
        categoryRecycler = view.findViewById(R.id.list_category_recycler);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentPage = 1;
        loadPage(currentPage);
    }

    private void setupRecyclers(JSONArray blogPosts, JSONArray categories) {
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

        if (paginator != null)
            paginator.unbind();

        blogAdapter = new BlogAdapter(getActivity(), blogPosts);
        blogRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        blogRecycler.setAdapter(blogAdapter);
        paginator = Paginate.with(blogRecycler, loadMoreCallback)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();

        blogRecycler.setVisibility(blogPosts.length() == 0 ? View.GONE : View.VISIBLE);
        PremiumFragment.showStatus(getView(), blogPosts.length() == 0 ? R.id.list_empty : 0);

        // A missing categories array, or an entry without "id" or "name", leaves the strip hidden.
        try {
            ArrayList<BlogCategory> data = new ArrayList<>();
            for (int x = 0; x < categories.length(); x++) {
                JSONObject obj = categories.getJSONObject(x);
                data.add(new BlogCategory(obj.get("id").toString(), obj.get("name").toString()));
            }
            if (data.size() > 0) {
                categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                categoryRecycler.setAdapter(new BlogCategoryAdapter(getActivity(), data));
                categoryRecycler.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            categoryRecycler.setVisibility(View.GONE);
        }
    }

    void loadPage(final int page) {
        if (page == 1)
            PremiumFragment.showStatus(getView(), R.id.list_loading);

        loading = true;

        final Response.ErrorListener errorLis = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aaaa", error.toString());
                if (getView() == null)
                    return;
                if (page == 1) {
                    PremiumFragment.showErrorWithRetry(getView(), settings.getPrimaryColor(), new Runnable() {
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
                if (getView() == null)
                    return;
                loading = false;
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray blogPosts = obj.getJSONArray("blog");
                    endReached = blogPosts.length() < 10;
                    if (page == 1) {
                        setupRecyclers(blogPosts, obj.optJSONArray("categories"));
                    } else {
                        blogAdapter.addItems(blogPosts);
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
                Map<String, String> params = new HashMap<>();
                params.put("action", "getBlogPosts");
                params.put("page", page + "");
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }
}
