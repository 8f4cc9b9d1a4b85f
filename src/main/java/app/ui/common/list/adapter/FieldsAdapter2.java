/*
 * Builds one editable filter row per JSON field and keeps the chosen value in a FieldItem, so
 * getItems always reflects the user's current choices. The constructor fills two parallel lists,
 * items and options, indexed by adapter position; onBindViewHolder reads both and picks a spinner,
 * a check-box group or a text box for the row. The spinner and text-box listeners live in the
 * ViewHolder and write through holder.item, which binding clears while the views are refilled and
 * sets once they match the new row. Check-box listeners instead capture the row's FieldItem
 * directly.
 */
package app.ui.common.list.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import app.core.ui.ads.adapters.FieldsAdapter;
import app.ui.common.list.model.FieldItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One filter row per category field of the filter screen. A field with options gets a spinner
 * whose first row ("none matter") means any value; a "checkbox" field gets one check box per
 * option, the checked ones joined with ","; any other field gets a text box. Field keys: meta_key,
 * type, name (label), options (array of strings), is_numeric.
 */
public class FieldsAdapter2 extends RecyclerView.Adapter<FieldsAdapter2.ViewHolder> {

    Context context;
    /**
     * Parallel to options: entry i of each list describes the same field, and both keep the order
     * of fields.
     */
    List<FieldItem> items = new ArrayList<>();
    List<List<String>> options = new ArrayList<>();

    public FieldsAdapter2(Context context, List<JSONObject> fields) {
        this.context = context;
        for (JSONObject field : fields) {
            // isNull is true both for a missing key and for JSON null, giving an empty string; any
            // other value becomes its text, so a JSON true becomes "true". Only "yes" later
            // switches the row to numeric input.
            String isNumeric = field.isNull("is_numeric") ? "" : field.opt("is_numeric").toString();
            // Every row starts with an empty selectedValue, which the filter treats as any value.
            items.add(new FieldItem(field.optString("meta_key"), field.optString("type"), "", isNumeric,
                    field.optString("name")));
            options.add(FieldsAdapter.readOptions(field));
        }
    }

    // savedItems preset the rows with the same meta_key.
    public FieldsAdapter2(Context context, List<JSONObject> fields, List<FieldItem> savedItems) {
        this(context, fields);
        for (FieldItem item : items) {
            for (FieldItem saved : savedItems) {
                // Each saved item is compared with each row, so when several saved items share a
                // meta_key the last one wins, and saved keys with no matching field are ignored.
                if (saved.metaKey.equals(item.metaKey))
                    item.selectedValue = saved.selectedValue;
            }
        }
    }

    /**
     * Returns the live list, not a copy; the row listeners keep changing selectedValue on these
     * objects in place.
     */
    public List<FieldItem> getItems() {
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_field_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FieldItem item = items.get(position);
        final List<String> fieldOptions = options.get(position);
        // The listeners write to holder.item, so it is unset while the views are refilled.
        holder.item = null;
        holder.label.setText(item.title);
        holder.spinner.setVisibility(View.GONE);
        holder.edit.setVisibility(View.GONE);
        holder.checks.setVisibility(View.GONE);
        // Holders are reused across rows, so all three widgets are hidden and old check boxes
        // removed before the row's own widget is shown.
        holder.checks.removeAllViews();
        if (item.type.equalsIgnoreCase("checkbox") && fieldOptions.size() > 0) {
            holder.checks.setVisibility(View.VISIBLE);
            // For example "red,blue" gives checked = [red, blue]; an empty value gives [""], which
            // matches no option unless an option is itself empty.
            final List<String> checked = new ArrayList<>(Arrays.asList(item.selectedValue.split(",")));
            for (final String option : fieldOptions) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(option);
                checkBox.setChecked(checked.contains(option));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            checked.add(option);
                        else
                            checked.remove(option);
                        // The value is rebuilt in option order, not click order: with options
                        // [red, green, blue], checking blue and then red stores "red,blue".
                        List<String> values = new ArrayList<>();
                        for (String value : fieldOptions) {
                            if (checked.contains(value))
                                values.add(value);
                        }
                        item.selectedValue = TextUtils.join(",", values);
                    }
                });
                holder.checks.addView(checkBox);
            }
        } else if (fieldOptions.size() > 0) {
            holder.spinner.setVisibility(View.VISIBLE);
            List<String> rows = new ArrayList<>();
            rows.add(context.getString(R.string.none_matter));
            rows.addAll(fieldOptions);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, rows);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spinner.setAdapter(adapter);
            // Row 0 is the extra "none matter" row, so option i sits at row i + 1; a value not
            // among the options gives indexOf -1 and so row 0. With options [A, B] and value "B"
            // the spinner shows row 2.
            holder.spinner.setSelection(Math.max(0, fieldOptions.indexOf(item.selectedValue) + 1));
            // From here on the holder's spinner listener stores the user's choice in this row's
            // item.
            holder.item = item;
        } else {
            holder.edit.setVisibility(View.VISIBLE);
            holder.edit.setInputType(item.isNumeric.equalsIgnoreCase("yes") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            // setText triggers afterTextChanged, but holder.item is still null here, so the text
            // cannot be written into the item this holder showed before.
            holder.edit.setText(item.selectedValue);
            holder.item = item;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        final Spinner spinner;
        EditText edit;
        LinearLayout checks;
        /**
         * The FieldItem the spinner and text-box listeners write to; null while binding and for
         * check-box rows, where those listeners must do nothing.
         */
        FieldItem item;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.row_label);
            spinner = itemView.findViewById(R.id.row_spinner);
            edit = itemView.findViewById(R.id.row_edit);
            checks = itemView.findViewById(R.id.row_checks);
            // These listeners are attached once per holder and serve every row it is later bound
            // to, reaching the current row only through item.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 is "none matter", sent as any value.
                    if (item != null)
                        item.selectedValue = position == 0 ? "" : spinner.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (item != null)
                        item.selectedValue = s.toString();
                }
            });
        }
    }
}
