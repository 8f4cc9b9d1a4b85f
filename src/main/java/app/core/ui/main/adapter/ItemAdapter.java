package app.core.ui.main.adapter;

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
import com.sytelor.app.charsoogh.utils.AppPreferences;

import app.core.ui.main.model.Item;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads of the home tab. A click opens the ad.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    Context context;
    public List<Item> items;

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    // A copy is kept, so the list passed in may be the adapter's own.
    public void reloadItems(List<Item> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Item item = items.get(position);
        holder.title.setText(item.title);
        holder.date.setText(item.date);
        AppPreferences settings = AppPreferences.getInstance(context);
        if (item.price.equals("") || item.price.equals("0")) {
            holder.price.setText(settings.getZeroPrice());
        } else {
            String price = item.price;
            try {
                price = String.format("%,d", BigInteger.valueOf(Long.parseLong(price)));
            } catch (Exception e) {
            }
            holder.price.setText(price + " " + settings.getCurrency());
        }
        if (item.image.equals("") || item.image.equalsIgnoreCase("false")) {
            Glide.with(context).clear(holder.image);
            holder.image.setImageDrawable(null);
        } else {
            Glide.with(context).load(item.image).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivitySingleAdvertise.class);
                intent.putExtra("postId", item.id);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, price, date;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            price = itemView.findViewById(R.id.row_price);
            date = itemView.findViewById(R.id.row_date);
            image = itemView.findViewById(R.id.row_image);
        }
    }
}
