/*
 * Reads the top-level categories from the index JSON kept in AppPreferences and gives them to a
 * CategoryAdapter in category mode, set up on this fragment's scroll view and list. The host
 * forwards back presses to handleBackPressed. It finds the top level by comparing the adapter's
 * current list with rootCategories by reference, and otherwise asks the adapter to step one level
 * up.
 */
package app.core.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import shop.market.core.ui.adapter.CategoryAdapter;
import shop.market.core.ui.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The category tree of the stored index. A parent opens its children in place; a leaf opens its
 * archive (the adapter's "category" mode).
 */
public class CategoryFragment extends Fragment {

    RecyclerView categoryRecycler;
    NestedScrollView nestedScrollView;
    CategoryAdapter categoryAdapter;
    List<Category> rootCategories = new ArrayList<>();

    public CategoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        categoryRecycler = view.findViewById(R.id.category_recycler);
        nestedScrollView = view.findViewById(R.id.category_nested);
        loadCategories();
        return view;
    }

    /**
     * Shows the top level. Every category needs title, id, image, children and count; one missing
     * key leaves the list empty.
     */
    private void loadCategories() {
        // A new list on each load, so the reference handleBackPressed compares against is the one
        // this adapter was given.
        rootCategories = new ArrayList<>();
        try {
            // The stored index has to be JSON with a categories array; any parse failure lands in
            // the catch.
            JSONArray categories = new JSONObject(AppPreferences.getInstance(getActivity()).getIndex()).getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject jcat = categories.getJSONObject(i);
                rootCategories.add(new Category(jcat.get("title").toString(),
                        jcat.get("id").toString(),
                        jcat.get("image").toString(),
                        jcat.getJSONArray("children"),
                        jcat.get("count").toString()));
            }
        } catch (Exception e) {
            // Categories added before the failing entry are dropped too, so the list is either
            // complete or empty.
            rootCategories.clear();
        }

        // The adapter swaps whole levels and never changes a list, so its root level stays this one.
        categoryAdapter = new CategoryAdapter(getActivity(), rootCategories, "category");
        categoryAdapter.setNestedScrollView(nestedScrollView);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        categoryRecycler.setAdapter(categoryAdapter);
    }

    /**
     * False at the top level, so MainActivity goes back to the home tab. Otherwise one level up.
     */
    public boolean handleBackPressed() {
        // A null adapter means loadCategories has not run, so the host handles back itself; ==
        // compares identity, so a child level with equal entries still counts as below the top.
        if (categoryAdapter == null || categoryAdapter.categories == rootCategories)
            return false;
        categoryAdapter.goBack();
        return true;
    }
}
