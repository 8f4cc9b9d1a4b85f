/*
 * Shows blog categories as chips tinted with the stored primary color and routes a tap by the
 * hosting context. Inside the blog screen a tap calls that screen's showCategory. Anywhere else it
 * starts the blog screen with the category's id and name as extras. The list passed in is used as
 * given.
 */
package app.core.ui.list.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityBlog;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import app.core.ui.list.model.BlogCategory;

import java.util.ArrayList;

/**
 * Blog categories as chips. In the blog screen a tap shows that category; anywhere else it opens
 * the blog screen on that category (extras catId and title).
 */
public class BlogCategoryAdapter extends RecyclerView.Adapter<BlogCategoryAdapter.ViewHolder> {

    Context context;
    ArrayList<BlogCategory> categories;

    public BlogCategoryAdapter(Context context, ArrayList<BlogCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_blog_cat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BlogCategory category = categories.get(position);
        holder.name.setText(category.name);
        // The stored color is expected without its leading #; parseColor throws
        // IllegalArgumentException on text it cannot read.
        holder.name.setBackgroundColor(Color.parseColor("#" + AppPreferences.getInstance(context).getPrimaryColor()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is on the context given to the constructor, so the adapter has to be
                // built with the blog activity itself for the in-place path to run.
                if (context instanceof ActivityBlog)
                    ((ActivityBlog) context).showCategory(category.id, category.name);
                else
                    context.startActivity(new Intent(context, ActivityBlog.class)
                            .putExtra("catId", category.id).putExtra("title", category.name));
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.blog_cat_name);
        }
    }
}
