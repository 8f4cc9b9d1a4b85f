/*
 * Builds one input row per custom field of an ad form and records what the user enters in
 * savedValues, one string per field at the same index as fieldObjects. onBindViewHolder picks a
 * spinner, a set of check boxes or a text box and fills it from savedValues while the holder's
 * binding flag is raised. The holder's listeners write changes back only when that flag is down.
 * getMissingIndex checks savedValues against each field's required flag, and a caller can build a
 * new adapter with that index to mark the row. getFieldItems turns the same two lists into
 * FieldItem values, so savedValues must hold at least one entry per field.
 */
package app.core.ui.ads.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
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

import app.core.ui.ads.models.FieldItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The category's custom fields on the new ad form, one input per field chosen by its type:
 * "select" a spinner, "checkbox" one box per option (joined with ","), anything else a text box,
 * numeric when is_numeric is "yes". Field keys: meta_key, name (label), type, options (array or
 * JSON text of strings), required ("yes"), is_numeric.
 * savedValues holds the entered value of each field by index, so a rebuilt adapter shows what
 * was typed.
 */
public class FieldsAdapter extends RecyclerView.Adapter<FieldsAdapter.ViewHolder> {

    Context context;
    /**
     * Read by index everywhere, and its size sets getItemCount.
     */
    public List<JSONObject> fieldObjects;
    /**
     * Shared with the holders' listeners, which overwrite entries in place; a list passed to the
     * constructor is kept as the same reference.
     */
    public List<String> savedValues;
    /**
     * Compared with each bound position; -1 matches no row, so nothing is marked.
     */
    int missingIndex;

    public FieldsAdapter(Context context, List<JSONObject> fields) {
        // No saved values and no marked row; the four-argument constructor then fills savedValues
        // with one empty string per field.
        this(context, fields, null, -1);
    }

    /**
     * missingIndex is the row marked as a required field left empty, or -1.
     */
    public FieldsAdapter(Context context, List<JSONObject> fieldObjects, List<String> savedValues, int missingIndex) {
        this.context = context;
        this.fieldObjects = fieldObjects;
        // A fresh list gets one empty string per field, so get(i) and set(position, ...) stay
        // inside it; three fields give ["", "", ""].
        if (savedValues == null) {
            savedValues = new ArrayList<>();
            for (int i = 0; i < fieldObjects.size(); i++)
                savedValues.add("");
        }
        this.savedValues = savedValues;
        this.missingIndex = missingIndex;
    }

    /**
     * The field's options, which may come as an array or as its JSON text; none when unreadable.
     * The filter screen's FieldsAdapter2 reads them the same way.
     */
    public static List<String> readOptions(JSONObject field) {
        List<String> options = new ArrayList<>();
        try {
            // toString of a JSONArray yields its JSON text, so both forms go through the same
            // parse; a missing key makes get throw and unreadable text fails the parse, and either
            // way the catch returns an empty list.
            JSONArray array = new JSONArray(field.get("options").toString());
            for (int i = 0; i < array.length(); i++)
                options.add(array.get(i).toString());
        } catch (Exception e) {
        }
        return options;
    }

    private static boolean isRequired(JSONObject field) {
        // optString gives an empty string for a missing key, so a field without required is
        // optional; the match ignores case, so YES also counts.
        return field.optString("required").equalsIgnoreCase("yes");
    }

    /**
     * The index of the first required field without a value, or -1 when all are set.
     */
    public int getMissingIndex() {
        for (int i = 0; i < fieldObjects.size(); i++) {
            // trim makes a value of only spaces count as empty, and a checkbox field with no box
            // checked is saved as an empty string, so it is missing too.
            if (isRequired(fieldObjects.get(i)) && savedValues.get(i).trim().length() == 0)
                return i;
        }
        return -1;
    }

    public List<FieldItem> getFieldItems() {
        List<FieldItem> items = new ArrayList<>();
        for (int i = 0; i < fieldObjects.size(); i++) {
            JSONObject field = fieldObjects.get(i);
            // isNull is checked first because optString on a JSON null yields the text null;
            // absent or null becomes the empty string.
            String isNumeric = field.isNull("is_numeric") ? "" : field.optString("is_numeric");
            // Unlike isNumeric, an absent or JSON-null type is passed on as null.
            String type = field.isNull("type") ? null : field.optString("type");
            items.add(new FieldItem(field.optString("meta_key"), isNumeric, savedValues.get(i), type));
        }
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_field_input, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Raised before any input is touched, because setText, setSelection and setChecked below
        // can fire the listeners, which check this flag and skip saving while it is set.
        holder.binding = true;
        // The listeners read this to know which savedValues entry to write; a recycled holder
        // takes the new row's index here.
        holder.position = position;
        JSONObject field = fieldObjects.get(position);
        // optString returns an empty string for a missing type, so such a field falls through to
        // the text box.
        String type = field.optString("type");
        String value = savedValues.get(position);
        List<String> options = readOptions(field);

        String label = field.optString("name");
        if (isRequired(field))
            label += " *";
        holder.label.setText(label);
        holder.label.setTextColor(position == missingIndex ? Color.RED : Color.parseColor("#212121"));
        // All three inputs are hidden first, because a recycled holder may still show the input of
        // another field type.
        holder.edit.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);
        holder.checks.setVisibility(View.GONE);

        // A select or checkbox field with no readable options also falls back to the text box.
        if (options.size() > 0 && type.equalsIgnoreCase("select")) {
            List<String> entries = new ArrayList<>();
            // Entry 0 is the prompt, so option k sits at spinner position k + 1.
            entries.add(context.getString(R.string.adb_field_choose));
            entries.addAll(options);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, entries);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spinner.setAdapter(spinnerAdapter);
            // Maps the saved text back to a position: with options [Red, Blue] and value Blue,
            // indexOf gives 1 and the spinner shows position 2; an unknown or empty value gives -1
            // and the prompt.
            int selected = options.indexOf(value);
            holder.spinner.setSelection(selected < 0 ? 0 : selected + 1);
            holder.spinner.setVisibility(View.VISIBLE);
        } else if (options.size() > 0 && type.equalsIgnoreCase("checkbox")) {
            // A saved value of Red,Blue splits into [Red, Blue], so those two boxes start checked;
            // an empty value splits into one empty string, which matches no non-empty option.
            List<String> checked = Arrays.asList(value.split(","));
            // Boxes from the previous bind are dropped, because the holder is reused for fields
            // with other options.
            holder.checks.removeAllViews();
            for (String option : options) {
                CheckBox box = new CheckBox(context);
                box.setText(option);
                box.setChecked(checked.contains(option));
                // All boxes share one listener, which rebuilds the whole value from every child
                // instead of adding or removing only this box's text.
                box.setOnCheckedChangeListener(holder.checkListener);
                holder.checks.addView(box);
            }
            holder.checks.setVisibility(View.VISIBLE);
        } else {
            // Only the number and text input types are chosen, and a value of yes in any case
            // picks the number one.
            holder.edit.setInputType(field.optString("is_numeric").equalsIgnoreCase("yes")
                    ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            holder.edit.setText(value);
            // The error is set to null on every other row, since a recycled EditText would
            // otherwise keep it.
            holder.edit.setError(position == missingIndex ? context.getString(R.string.adb_field_required) : null);
            holder.edit.setVisibility(View.VISIBLE);
        }
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return fieldObjects.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        EditText edit;
        Spinner spinner;
        LinearLayout checks;
        /**
         * -1 until the first bind; the listeners save nothing while it is negative.
         */
        int position = -1;
        // True while onBindViewHolder fills the inputs, so their listeners do not save.
        boolean binding = false;
        CompoundButton.OnCheckedChangeListener checkListener;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.field_input_label);
            edit = itemView.findViewById(R.id.field_input_edit);
            spinner = itemView.findViewById(R.id.field_input_spinner);
            checks = itemView.findViewById(R.id.field_input_checks);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!binding && position >= 0)
                        savedValues.set(position, s.toString());
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (!binding && position >= 0)
                        savedValues.set(position, pos == 0 ? "" : parent.getItemAtPosition(pos).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            checkListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (binding || position < 0)
                        return;
                    StringBuilder joined = new StringBuilder();
                    // Joins the labels of the checked boxes in display order with commas, so Red
                    // and Green checked gives Red,Green.
                    for (int i = 0; i < checks.getChildCount(); i++) {
                        CheckBox box = (CheckBox) checks.getChildAt(i);
                        if (box.isChecked()) {
                            if (joined.length() > 0)
                                joined.append(",");
                            joined.append(box.getText().toString());
                        }
                    }
                    savedValues.set(position, joined.toString());
                }
            };
        }
    }
}
