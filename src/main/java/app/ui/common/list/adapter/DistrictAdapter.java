package app.ui.common.list.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityFullWidthMapWeb;
import com.sytelor.app.charsoogh.activity.ActivityNewAdvertise;
import com.sytelor.app.charsoogh.activity.SortActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable single-choice list of {id, title} rows: districts in the new-ad screen, categories in
 * the filter and map screens. A click hands the choice to the screen and closes the dialog.
 */
public class DistrictAdapter extends RecyclerView.Adapter<DistrictAdapter.ViewHolder> {

    Context context;
    List<String[]> fullList;
    List<String[]> shownList;
    Dialog dialog;

    public DistrictAdapter(Context context, List<String[]> items, Dialog dialog) {
        this.context = context;
        this.fullList = items;
        this.shownList = new ArrayList<>(items);
        this.dialog = dialog;
    }

    // Keeps the rows whose title contains text, ignoring case.
    public void filter(String text) {
        shownList = new ArrayList<>();
        for (String[] item : fullList) {
            if (item[1].toLowerCase().contains(text.toLowerCase()))
                shownList.add(item);
        }
        notifyDataSetChanged();
    }

    public void resetFilter() {
        shownList = new ArrayList<>(fullList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_list_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String[] item = shownList.get(position);
        holder.title.setText(item[1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinners of both screens hold the full list, so the index is looked up there.
                if (context instanceof SortActivity)
                    ((SortActivity) context).selectCategoryById(fullList, item[0]);
                else if (context instanceof ActivityFullWidthMapWeb)
                    ((ActivityFullWidthMapWeb) context).selectCategoryById(fullList, item[0]);
                else if (context instanceof ActivityNewAdvertise)
                    ((ActivityNewAdvertise) context).onDistrictSelected(item[0], item[1]);
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView;
        }
    }
}
