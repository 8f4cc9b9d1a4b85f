/*
 * Lets a Spinner show String[] rows by their label while keeping the whole row as the item. The
 * closed spinner and its dropdown use the same layout and binding.
 */
package app.ui.common.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over {id, label} rows. The layout's root is a TextView that shows the label; the
 * items stay String[] so callers read the id from getItemAtPosition.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<String[]> {

    int layout;

    public CategorySpinnerAdapter(Context context, int layout, List<String[]> items) {
        super(context, layout, items);
        // Kept for getView, which inflates the layout itself instead of using ArrayAdapter's own
        // binding.
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only its text changes.
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        // Index 1 is the label, so every row must have at least two elements.
        textView.setText(getItem(position)[1]);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
