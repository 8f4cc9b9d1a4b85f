/*
 * Shows one level of a category tree in a list and descends on tap. Tapping a node with children
 * builds Category objects from its JSON children, pushes the current list onto a stack and shows
 * the children; goBack pops that stack. Tapping a leaf starts an activity with the category's id
 * and title, chosen by the mode string. On each descent the optional scroll view returns to the
 * top, and an ActivitySelectCategory host is told to show its back card.
 */
package shop.market.core.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.ActivityNewAdvertise;
import com.sytelor.app.charsoogh.activity.ActivitySelectCategory;

import shop.market.core.ui.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Category tree shown one level at a time. A category with children opens its level; a leaf opens
 * the new-ad form (mode "new") or the category's ad list (any other mode).
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    Context context;
    public List<Category> categories;
    /**
     * Compared with "new" ignoring case; any other value opens the category's ad list.
     */
    String mode;
    NestedScrollView nestedScrollView;
    /**
     * Each entry is a whole level shown before a descent. The top entry is the level directly
     * above the current one, and the stack's size equals the current depth.
     */
    Stack<List<Category>> parents = new Stack<>();

    public CategoryAdapter(Context context, List<Category> categories, String mode) {
        this.context = context;
        this.categories = categories;
        this.mode = mode;
    }

    public void setNestedScrollView(NestedScrollView nestedScrollView) {
        this.nestedScrollView = nestedScrollView;
    }

    /**
     * Shows the level above. Returns true while that level is still nested, false when it is the
     * root or there was nothing to pop.
     */
    public boolean goBack() {
        // At the root the list is left as it is and false is returned.
        if (parents.isEmpty())
            return false;
        categories = parents.pop();
        notifyDataSetChanged();
        // For example, two levels down the stack holds two lists. The first goBack shows depth 1
        // and returns true; the second shows the root and returns false.
        return !parents.isEmpty();
    }

    private void open(Category category) {
        List<Category> children = new ArrayList<>();
        // Children are parsed fresh each time a node is opened, so nothing is cached between
        // visits.
        for (int i = 0; i < category.children.length(); i++) {
            try {
                JSONObject child = category.children.getJSONObject(i);
                // title and id are required, so a child lacking either makes get throw and is left
                // out. Through the opt calls, image and count default to empty strings and
                // children defaults to null.
                children.add(new Category(child.get("title").toString(),
                        child.get("id").toString(),
                        child.optString("image"),
                        child.optJSONArray("children"),
                        child.optString("count")));
            } catch (Exception e) {
            }
        }
        // The current level is pushed before it is replaced so that goBack can restore it. A node
        // whose children all fail to parse still pushes and shows an empty level.
        parents.push(categories);
        categories = children;
        notifyDataSetChanged();
        // Only that host has the back card; other contexts still descend but show no back control.
        if (context instanceof ActivitySelectCategory)
            ((ActivitySelectCategory) context).setBackCardVisibility(View.VISIBLE);
        if (nestedScrollView != null)
            nestedScrollView.scrollTo(0, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category category = categories.get(position);
        holder.title.setText(category.title);
        // Null, empty or the text "false" means no image. The pending load is cleared and the
        // drawable removed so that a recycled row does not keep another category's image.
        if (category.image == null || category.image.equals("") || category.image.equalsIgnoreCase("false")) {
            Glide.with(context).clear(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Glide.with(context).load(category.image).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null and an empty children array both count as a leaf.
                if (category.children != null && category.children.length() > 0) {
                    open(category);
                } else {
                    // Both targets receive the same catId and title extras.
                    Intent intent = new Intent(context, mode.equalsIgnoreCase("new")
                            ? ActivityNewAdvertise.class : ActivityCatArchive.class);
                    intent.putExtra("catId", category.id);
                    intent.putExtra("title", category.title);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            image = itemView.findViewById(R.id.row_image);
        }
    }
}
