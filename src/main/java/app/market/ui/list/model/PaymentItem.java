/*
 * Holds one payment's display texts, its order notes and whether it was stored on this device, all
 * set once in the constructor.
 */
package app.market.ui.list.model;

import org.json.JSONArray;

/**
 * One payment of the history. notes is null for items stored on this device (local).
 */
public class PaymentItem {

    public String title;
    public String value;
    public String date;
    public String cause;
    public String orderStatus;
    /**
     * Each entry becomes one line in PaymentAdapter. A null value is allowed and shows no notes.
     */
    public JSONArray notes;
    public boolean local;

    public PaymentItem(String title, String value, String date, String cause, String orderStatus, JSONArray notes, boolean local) {
        this.title = title;
        this.value = value;
        this.date = date;
        this.cause = cause;
        this.orderStatus = orderStatus;
        this.notes = notes;
        this.local = local;
    }
}
