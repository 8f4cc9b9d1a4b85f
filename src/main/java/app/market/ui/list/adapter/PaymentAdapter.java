/*
 * Binds PaymentItem objects to payment rows, one text view per field. Notes are joined into one
 * text with line breaks. The notes view is hidden whenever that text is empty, so an item with
 * null notes looks the same as a server item with no notes.
 */
package app.market.ui.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;

import app.market.ui.list.model.PaymentItem;

import java.util.List;

/**
 * Payment history rows: title, amount, date, cause and order status, plus the order notes of
 * server items, one a line.
 */
public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    Context context;
    List<PaymentItem> payments;

    public PaymentAdapter(Context context, List<PaymentItem> payments) {
        this.context = context;
        this.payments = payments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_payment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaymentItem item = payments.get(position);
        holder.title.setText(item.title);
        holder.value.setText(item.value);
        holder.date.setText(item.date);
        holder.cause.setText(item.cause);
        holder.status.setText(item.orderStatus);
        // A separator is added before every note except the first, so ["paid", "sent"] becomes
        // "paid\nsent", with no trailing line break.
        StringBuilder notes = new StringBuilder();
        if (item.notes != null) {
            for (int i = 0; i < item.notes.length(); i++) {
                if (notes.length() > 0)
                    notes.append("\n");
                // optString gives "" for a missing entry and turns other values into text. An
                // empty first entry adds nothing, so ["", "x"] shows just "x".
                notes.append(item.notes.optString(i));
            }
        }
        holder.notes.setText(notes.toString());
        // Visibility is set on every bind because rows are recycled. A row without notes must hide
        // the view an earlier item may have shown.
        holder.notes.setVisibility(notes.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView value;
        TextView date;
        TextView cause;
        TextView status;
        TextView notes;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.payment_title);
            value = itemView.findViewById(R.id.payment_value);
            date = itemView.findViewById(R.id.payment_date);
            cause = itemView.findViewById(R.id.payment_cause);
            status = itemView.findViewById(R.id.payment_status);
            notes = itemView.findViewById(R.id.payment_notes);
        }
    }
}
