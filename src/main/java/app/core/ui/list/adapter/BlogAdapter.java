/*
 * Lists blog posts from JSON and opens the post's screen when a row is tapped. The constructor
 * copies the object entries of the given array into the adapter's own list and skips any entry
 * that is not an object. addItems appends later pages to that list and announces only the new
 * range. onBindViewHolder reads the post fields with optString, so a missing field shows as empty
 * text.
 */
package app.core.ui.list.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivitySingleBlog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blog posts from getBlogPosts ({id, title, image, date, slug, excerpt}). Later pages are appended
 * with addItems. A tap opens the post.
 */
public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.ViewHolder> {

    Context context;
    /**
     * Owned by the adapter; the arrays passed in are only read from.
     */
    List<JSONObject> posts = new ArrayList<>();

    public BlogAdapter(Context context, JSONArray posts) {
        this.context = context;
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post != null)
                this.posts.add(post);
        }
    }

    public int getDataSize() {
        return posts.size();
    }

    /**
     * Unlike the constructor, a non-object entry here makes getJSONObject throw JSONException to
     * the caller instead of being skipped.
     */
    public void addItems(JSONArray items) throws JSONException {
        // With 10 posts already shown and 10 new ones, rows 10 to 19 are announced as inserted.
        int start = posts.size();
        for (int i = 0; i < items.length(); i++)
            posts.add(items.getJSONObject(i));
        notifyItemRangeInserted(start, items.length());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_blog, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject post = posts.get(position);
        final String id = post.optString("id");
        final String title = post.optString("title");
        holder.title.setText(title);
        holder.date.setText(post.optString("date"));
        String desc = post.optString("excerpt");
        holder.desc.setText(desc);
        // An empty excerpt hides the line, so the row takes no space for it.
        holder.desc.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        String image = post.optString("image");
        // An empty image or the text false gets the placeholder, which also replaces a picture
        // left behind by a recycled row.
        if (image.length() == 0 || image.equalsIgnoreCase("false")) {
            holder.image.setImageResource(R.drawable.ic_empty);
        } else {
            Glide.with(context).load(image).into(holder.image);
        }
        // id and title are captured on each bind, so a recycled row's tap opens the post it shows
        // now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivitySingleBlog.class);
                intent.putExtra("postId", id);
                intent.putExtra("title", title);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView date;
        TextView desc;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.blog_row_image);
            title = itemView.findViewById(R.id.blog_row_title);
            date = itemView.findViewById(R.id.blog_row_date);
            desc = itemView.findViewById(R.id.blog_row_desc);
        }
    }
}
