/*
 * Shows Item values in the row layout of the ad lists, reusing PostAdapter's holder and its static
 * bindRow so the formatting and the tap match the archive rows. reloadItems swaps in a copy of a
 * new list, while refresh only redraws. Callers that append straight to the public items list then
 * call refresh, as the home tab's paging does.
 */
package app.core.ui.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import app.core.ui.list.adapter.PostAdapter;
import app.core.ui.main.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of the home tab, in the archive lists' rows. A click opens the ad.
 */
public class ItemAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

    Context context;
    public List<Item> items;

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    // A copy is kept, so the list passed in may be the adapter's own.
    public void reloadItems(List<Item> newItems) {
        items = new ArrayList<>(newItems);
        // Redraws everything, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public PostAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PostAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_post, parent, false));
    }

    @Override
    public void onBindViewHolder(PostAdapter.ViewHolder holder, int position) {
        Item item = items.get(position);
        PostAdapter.bindRow(context, holder, item.id, item.title, item.date, item.price, item.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
