/*
 * Binds each Plan to a row_plan card showing its name, description, price with the configured
 * currency, duration and a three-line feature list. Feature states arrive as strings, and only a
 * case-insensitive "yes" counts as allowed. The buy button takes the app's primary colour. On
 * click it asks the PlansActivity to purchase the plan by its numeric id when the activity reports
 * billing as available.
 */
package lib.app.common.core.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.PlansActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import lib.app.common.core.model.Plan;

import java.util.List;

/**
 * Membership plans with what each allows and a buy button. Buying needs the billing service;
 * without it a message is shown instead.
 */
public class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.ViewHolder> {

    /**
     * The activity supplies the inflater and the strings, and it is also the target of
     * purchasePlan and billingAvailable.
     */
    PlansActivity activity;
    List<Plan> plans;

    public PlansAdapter(PlansActivity activity, List<Plan> plans) {
        this.activity = activity;
        this.plans = plans;
    }

    /**
     * Any value other than "yes", in any case, gets the cross. For example, "YES" gives a tick
     * before the resource text, while "no" or any other text gives the cross.
     */
    private String feature(String status, int text) {
        return (status.equalsIgnoreCase("yes") ? "\u2713 " : "\u2717 ") + activity.getString(text);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_plan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Plan plan = plans.get(position);
        // Preferences supply the currency and the button colour, and they are read again for each
        // bound row.
        AppPreferences settings = AppPreferences.getInstance(activity);
        holder.name.setText(plan.name);
        holder.description.setText(plan.description);
        holder.price.setText(plan.price + " " + settings.getCurrency());
        // The days string resource carries an xx placeholder that is replaced by plan.days.
        holder.days.setText(activity.getString(R.string.adb_plan_days).replace("xx", plan.days));
        // An advAmount of "unlimited" in any case shows the localised word; any other value is
        // shown as it is.
        String amount = plan.advAmount.equalsIgnoreCase("unlimited") ? activity.getString(R.string.unlimited) : plan.advAmount;
        String features = feature(plan.visitContactStatus, R.string.adb_plan_visit_contact) + "\n"
                + feature(plan.submitAdStatus, R.string.adb_plan_submit_ad);
        // The ad count is appended only when ads may be submitted, so a plan without that feature
        // shows no number.
        if (plan.submitAdStatus.equalsIgnoreCase("yes"))
            features += " (" + amount + ")";
        features += "\n" + feature(plan.profileStatus, R.string.adb_plan_profile);
        holder.features.setText(features);
        // The preference holds the colour without a leading hash, and parseColor needs the hash.
        holder.buy.setBackgroundColor(Color.parseColor("#" + settings.getPrimaryColor()));
        holder.buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // billingAvailable is read at click time, not at bind time, so a billing service
                // that connects after the list was drawn still enables buying.
                if (activity.billingAvailable)
                    activity.purchasePlan(Integer.parseInt(plan.id));
                else
                    Toast.makeText(activity, activity.getString(R.string.please_login_to_bazar), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Looks up the row's views once per inflated row, so each rebind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView price;
        TextView days;
        TextView features;
        TextView buy;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.plan_name);
            description = itemView.findViewById(R.id.plan_description);
            price = itemView.findViewById(R.id.plan_price);
            days = itemView.findViewById(R.id.plan_days);
            features = itemView.findViewById(R.id.plan_features);
            buy = itemView.findViewById(R.id.plan_buy);
        }
    }
}
