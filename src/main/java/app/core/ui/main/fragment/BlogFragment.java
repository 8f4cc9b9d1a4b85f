/*
 * Supplies the blog's page request, response parsing and adapter to the paged list of
 * PremiumFragment, and adds a horizontal category strip. readPage parses a response, keeps its
 * categories array in a field and returns the posts. setupList hands the posts to the base class
 * and then builds the strip from that field, so the strip depends on readPage having run first.
 * addItems appends later pages to the same BlogAdapter that newAdapter created.
 */
package app.core.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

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
public class BlogFragment extends PremiumFragment {

    RecyclerView categoryRecycler;
    BlogAdapter blogAdapter;
    // The "categories" of the last page read; page 1's fill the strip.
    private JSONArray categories;

    public BlogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        categoryRecycler = view.findViewById(R.id.list_category_recycler);
        return view;
    }

    @Override
    void setupList(JSONArray blogPosts) {
        super.setupList(blogPosts);

        // A missing categories array, or an entry without "id" or "name", leaves the strip hidden.
        try {
            ArrayList<BlogCategory> data = new ArrayList<>();
            for (int x = 0; x < categories.length(); x++) {
                JSONObject obj = categories.getJSONObject(x);
                data.add(new BlogCategory(obj.get("id").toString(), obj.get("name").toString()));
            }
            // An empty array adds nothing and leaves the strip's visibility as it was.
            if (data.size() > 0) {
                categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                categoryRecycler.setAdapter(new BlogCategoryAdapter(getActivity(), data));
                categoryRecycler.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            categoryRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    Map<String, String> listParams(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getBlogPosts");
        params.put("page", page + "");
        return params;
    }

    @Override
    JSONArray readPage(String response) throws JSONException {
        JSONObject obj = new JSONObject(response);
        // getJSONArray throws when blog is missing, so such a response fails the page; categories
        // is optional and becomes null.
        JSONArray blogPosts = obj.getJSONArray("blog");
        categories = obj.optJSONArray("categories");
        return blogPosts;
    }

    @Override
    RecyclerView.Adapter<?> newAdapter(JSONArray blogPosts) {
        // Kept in a field so addItems appends to the adapter the list is showing.
        blogAdapter = new BlogAdapter(getActivity(), blogPosts);
        return blogAdapter;
    }

    @Override
    void addItems(JSONArray blogPosts) throws JSONException {
        blogAdapter.addItems(blogPosts);
    }
}
