/*
 * Keeps the checked state in checkedIds, keyed by row id, rather than in the views, so a row keeps
 * its state when its holder is recycled. The constructor seeds the set from the joined string,
 * check-box taps and setChecked change it, and getSelected reads it back in list order.
 */
package app.ui.common.list.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Check-box list of {id, title} rows. selectedIds holds the ids that start checked, joined with
 * "zZ". The dialog's own submit button reads getSelected.
 */
public class MultiChoiceAdapter extends RecyclerView.Adapter<MultiChoiceAdapter.ViewHolder> {

    Context context;
    List<String[]> items;
    Set<String> checkedIds = new HashSet<>();

    public MultiChoiceAdapter(Context context, List<String[]> items, Dialog dialog, String selectedIds) {
        this.context = context;
        this.items = items;
        // For example "3zZ7" checks ids 3 and 7; null or an empty string leaves every row
        // unchecked.
        if (selectedIds != null && selectedIds.length() > 0)
            checkedIds.addAll(Arrays.asList(selectedIds.split("zZ")));
    }

    // The checked ids in list order.
    public List<String> getSelected() {
        List<String> selected = new ArrayList<>();
        for (String[] item : items) {
            // Ids in checkedIds that no row carries are left out, and with rows ordered 7 then 3
            // the result is [7, 3] whatever the order of checking.
            if (checkedIds.contains(item[0]))
                selected.add(item[0]);
        }
        return selected;
    }

    public void setChecked(boolean checked, String id) {
        if (checked)
            checkedIds.add(id);
        else
            checkedIds.remove(id);
        // Rebinding every row makes the visible check boxes match the changed set.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_multichoice, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String[] item = items.get(position);
        // The recycled holder's listener still points at the previous row's id; removing it first
        // keeps setChecked below from changing that id.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(item[1]);
        holder.checkBox.setChecked(checkedIds.contains(item[0]));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    checkedIds.add(item[0]);
                else
                    checkedIds.remove(item[0]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout's root view must itself be a CheckBox, or this cast fails.
            checkBox = (CheckBox) itemView;
        }
    }
}
