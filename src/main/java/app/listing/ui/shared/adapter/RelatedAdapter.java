/*
 * Binds a list of AdItem to rows, each with a Glide-loaded thumbnail or a placeholder and a title.
 * Tapping a row starts ActivitySingleAdvertise with the ad's id as the "postId" extra. The list is
 * held by reference, so the caller's later changes show after a notify call.
 */
package app.listing.ui.shared.adapter;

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
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;

import app.listing.ui.shared.model.AdItem;

import java.util.List;

/**
 * Horizontal strip of ads (related and other ads of the owner). A tap opens the ad.
 */
public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.ViewHolder> {

    Context context;
    List<AdItem> items;

    public RelatedAdapter(Context context, List<AdItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_related, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AdItem item = items.get(position);
        holder.title.setText(item.title);
        // The server sends "false" or "" for an ad without an image.
        if (item.image == null || item.image.length() == 0 || item.image.equalsIgnoreCase("false"))
            holder.image.setImageResource(R.drawable.ic_empty);
        else
            Glide.with(context).load(item.image).into(holder.image);
        // A new listener is set on every bind, so a recycled row always opens the ad it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivitySingleAdvertise.class);
                intent.putExtra("postId", item.id);
                // Starting from a plain Activity context needs no new-task flag; the context
                // passed in must be able to start activities.
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.related_image);
            title = itemView.findViewById(R.id.related_title);
        }
    }
}
