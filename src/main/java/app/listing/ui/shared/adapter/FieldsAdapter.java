/*
 * Shows a list of string arrays as name/value rows in a RecyclerView, in list order, with no click
 * handling. The list is held by reference, not copied.
 */
package app.listing.ui.shared.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import java.util.List;

/**
 * Read-only rows of the ad's custom fields. Each entry is {name, value, is_only, only_admin,
 * is_numeric}; only name and value are shown.
 */
public class FieldsAdapter extends RecyclerView.Adapter<FieldsAdapter.ViewHolder> {

    Context context;
    List<String[]> fields;

    public FieldsAdapter(Context context, List<String[]> fields) {
        this.context = context;
        this.fields = fields;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_field_show, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every entry must have at least two elements, or reading index 1 throws. Elements after
        // index 1 are never read here.
        String[] field = fields.get(position);
        holder.name.setText(field[0]);
        holder.value.setText(field[1]);
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.field_show_name);
            value = itemView.findViewById(R.id.field_show_value);
        }
    }
}
